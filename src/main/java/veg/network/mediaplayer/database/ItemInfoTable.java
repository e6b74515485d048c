package veg.network.mediaplayer.database;

/**
 * Column names of LIST_ITEM_INFO that ItemInfoDatabaseHelper refers to by name.
 */
public final class ItemInfoTable {
	/** The column item info is sorted by, newest first. */
	public static final String COLUMN_NAME_UPDATED = "last_modify_date";
	/** A nullable column, for an insert of an empty row. */
	public static final String COLUMN_NAME_NULLABLE = "tag";

	private ItemInfoTable() {
	}
}
