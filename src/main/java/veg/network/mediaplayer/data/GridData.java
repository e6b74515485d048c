/*
 * Holds one entry of the media grid: its address and login, identity ids, sort keys such as size,
 * modified time, playback time and resolution, a drawable thumbnail, and an ordered list of
 * key/value details for display. Subclasses draw the entry by overriding DrawItem; the base
 * versions return false, so an override treats them as not handled. parseAdditionalInfo reads a
 * StreamInfo XML string into that detail list and into fileFPS, fileResolution and is_audio_only.
 * parseAdditionalInfo_Ext turns the same XML into a separate per-stream structure without touching
 * the item. GridDataComparator orders entries by fields that the parsers and callers fill in.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import veg.mediaplayer.sdk.Thumbnailer;
import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.util.ScaleGridView;
import veg.network.mediaplayer.util.SupportedFormats;

public class GridData {
	private static final String TAG = "GridItem";

	public boolean is_adv = false;
	public List<GridData> itemListSubGrid = null;
	public ScaleGridView grid_view = null;
	public GridAdapter grid_adapter = null;
	public int split_ratio = 1;
	public GridData parent_item = null;
	
	public String name = "";
	public String url = "";
	public String user = "";
	public String password = "";
	public long id;
	public ContentType type = ContentType.Video;  
	public int image;
	public String image_file = "";
	public boolean isBack = false;
	public boolean isDirectory = false;
	public boolean isUpdate = false;
	public boolean isContainNew = false;
	public boolean isLoading = false;
	public boolean isCheck = false;
	public long lastModified = 0;	
	public long lastViewedPosition = -1;
	/**
	 * Bit 0 is read by isViewed; no other bit is read in this class.
	 */
	public int flags = 0;
	public long fileSize = 0;
	public long lastTimePlayback = 0;
	/**
	 * Width times height of the first video stream, set by parseAdditionalInfo and 0 until then;
	 * comparator order code 5 sorts on it.
	 */
	public long fileResolution = 0;
	public boolean isDirNewFiles = false;
	/**
	 * Frame-rate text taken as given from the first video stream's fps element.
	 */
	public String fileFPS = "";
	/**
	 * Set by parseAdditionalInfo when the XML lists audio but no video, and checked first by
	 * getContentType; nothing in this class sets it back to false.
	 */
	public boolean is_audio_only = false;
	/**
	 * -1 unless given to the eight-argument constructor; read from outside through
	 * getMediaStoreId.
	 */
	protected long mediastore_id = -1;
	
	/**
	 * Ordered key/value details, created by both constructors, so it is non-null for every
	 * instance; keys stay unique as long as they are added through addAdditionalInfo.
	 */
	private ArrayList<Pair<String, String>> listAdditionalInfo = null;
		
	public UpdateState update_state = UpdateState.none;		// 0 - none, 1- updating, 2 - update
	
	public Thumbnailer thumbnailer = null;
	/**
	 * Thumbnail that the subclass DrawItem overrides put into the view; while it is null they
	 * return false. Destroy may recycle its bitmap.
	 */
	public Drawable draw = null;
	public int selectR = -1;
	public int selectA = -1;
	public int selectS = -1;

	/**
	 * Link to another item, set and read only through set_prev and get_prev.
	 */
	private GridData gd_prev = null;

	public enum ContentType {
		Video, Audio 
	}
	
	public enum UpdateState {
		none, updating, update 
	}

	/**
	 * Same as the eight-argument constructor, except that mediastore_id is fixed at -1.
	 */
	public GridData(String name, String url, String user, String password, long id, int image, String image_file) {
		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
		this.id = id;
		this.image = image;
		this.image_file = image_file;
		this.update_state = UpdateState.none;
		this.mediastore_id = -1;
		this.lastModified = 0;
		this.lastViewedPosition = -1;
		this.flags = 0;
		this.isContainNew = false;
		// A fresh list per instance keeps details from being shared between items.
		listAdditionalInfo = new ArrayList<Pair<String,String>>();
	}

	
	public GridData(String name, String url, String user, String password, long id, int image, String image_file, long mediastore_id) {
		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
		this.id = id;
		this.image = image;
		this.image_file = image_file;
		this.update_state = UpdateState.none;
		this.mediastore_id = mediastore_id;
		this.lastModified = 0;
		this.lastViewedPosition = -1;
		this.flags = 0;
		this.isContainNew = false;
		listAdditionalInfo = new ArrayList<Pair<String,String>>();
	}

	public void Destroy() {
		// getClass() == BitmapDrawable.class matches only that exact class, so subclasses of
		// BitmapDrawable and other drawables are not recycled. draw itself is left set, and a
		// recycled bitmap cannot be drawn again.
		if (draw != null && draw.getClass() == BitmapDrawable.class && ((BitmapDrawable) draw).getBitmap() != null) {
			((BitmapDrawable) draw).getBitmap().recycle();
		}
		
		this.update_state = UpdateState.none;
	}
	

	
	public void setCheck(boolean check) {
		this.isCheck = check;
	}

	public boolean isCheck() {
		return this.isCheck;
	}

	public void set_prev(GridData gd) {
		gd_prev = gd;
	}

	public GridData get_prev() {
		return gd_prev;
	}

	/**
	 * Returns false, meaning nothing was drawn; subclass overrides call this first and go on to
	 * their own drawing when it returns false.
	 */
	public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
		return false;
	}

	public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight) {
		return false;
	}

	/**
	 * Decides Audio or Video from the URL and is_audio_only rather than from the type field. A
	 * null or empty URL gives Video, is_audio_only gives Audio, and otherwise the URL's ending is
	 * matched against SupportedFormats.AUDIO_SSFORMATS. The match uses endsWith, so it is
	 * case-sensitive, and any text after a listed ending, such as a query string, prevents a
	 * match.
	 */
	public ContentType getContentType() {
		if (url == null || url.isEmpty())
			return ContentType.Video;
		
		if (is_audio_only)
			return ContentType.Audio;
		
		for (String format : SupportedFormats.AUDIO_SSFORMATS) {
			if (url.endsWith(format)) {
				return ContentType.Audio;
			}
		}
		
		return ContentType.Video;
	}
	
	public boolean isViewed() {
		// Tests bit 0 of flags: flags 3 gives true, flags 2 gives false.
		if ((flags & 1) == 1)
			return true;
		else
			return false;
	}

	public long getMediaStoreId() {
		return mediastore_id;
	}

	
	public int getAdditionalInfoSize() {
		return listAdditionalInfo.size();
	}
	
	public void addAdditionalInfo(String key, String val) {
		// Removes at most one earlier pair with the same key and then appends, so replacing a key
		// moves it to the end: with [duration, resolution], adding duration again gives
		// [resolution, duration]. Breaking right after remove keeps the for-each loop from
		// continuing over the changed list. A null key never matches, so null-keyed pairs pile up.
		for (Pair<String, String> item : listAdditionalInfo) {
			if (item.first != null && item.first.equals(key)) {
				listAdditionalInfo.remove(item);
				break;
			}
		}
		listAdditionalInfo.add(new Pair<String, String>(key, val));
	}
	
	public Pair<String, String> getAdditionalInfo(int i) {
		// Returns null when the list is empty or i is at or past its end; callers must pass i of
		// zero or more.
		if (listAdditionalInfo != null && listAdditionalInfo.size() > 0 && i < listAdditionalInfo.size()) {
			return listAdditionalInfo.get(i);
		}
		else
			return null;
	}

	public void clearAdditionalInfo() {
		if (listAdditionalInfo != null)
			listAdditionalInfo.clear();			
	}
	
	public void parseAdditionalInfo(String newInfoXml) {
		// Null or empty input returns without clearing the current details.
		if (newInfoXml == null || newInfoXml.isEmpty())
			return;
		
		String curpath = "";
		boolean is_v = false, is_a = false;
		
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(newInfoXml));
			Document doc = docBuilder.parse(is);
			
			if (doc == null)
				return;
			
			// Old details are dropped only after the XML has parsed, so malformed XML keeps them.
			// Any exception after this point leaves the list holding only what was added before
			// it.
			clearAdditionalInfo();
			
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			String stringStreamName = "";
			curpath = "/StreamInfo/name";
			Node nodeStreamName = (Node) xPath.compile(curpath).evaluate(doc, XPathConstants.NODE);
			if (nodeStreamName != null) {
				Element elem = (Element) nodeStreamName;
				stringStreamName = elem.getAttribute("value");
			}
			
			String stringStreamDuration = "";
			curpath = "/StreamInfo/duration";
			Node nodeStreamDuration = (Node) xPath.compile(curpath).evaluate(doc, XPathConstants.NODE);
			if (nodeStreamDuration != null) {
				Element elem = (Element) nodeStreamDuration;
				stringStreamDuration = elem.getAttribute("value");
			}
			// The duration value is divided by 1000 before formatting, so it is read as
			// milliseconds: 3725000 becomes 3725 seconds and the text "01:02:05". A value from 1
			// to 999 passes the check but formats as an empty string. Non-numeric text throws,
			// which skips all stream parsing.
			long l_StreamDuration = 0;
			if (!stringStreamDuration.isEmpty())
				l_StreamDuration = Long.parseLong(stringStreamDuration);
			if (l_StreamDuration > 0)
				addAdditionalInfo("duration", convertStreamPositionToTime((l_StreamDuration)/1000));
			
			// only the first video stream is examined
			curpath = "/StreamInfo/VideoStreams/VideoStream";
			// Finding any VideoStream sets is_v, which later stops the item from being marked
			// audio-only.
			NodeList nodeVideosList = (NodeList) xPath.compile(curpath).evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeVideosList.getLength(); i++) {
				NodeList childs = nodeVideosList.item(i).getChildNodes();
				if (childs == null) {
					break;
				} else
					is_v = true;

				String stringVideoWidth = "";
				String stringVideoHeight = "";
				String title = ""; 
				// Children are matched by element name, ignoring case, and their value attribute
				// is read; text and other non-element nodes are skipped.
				for (int j = 0; j < childs.getLength(); j++) {
					Node n = childs.item(j);
					if(n.getNodeType()==Node.ELEMENT_NODE) {
						Element elem = (Element) n;
						if (elem.getNodeName().equalsIgnoreCase("title")) {
								title = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("format")) {
							elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("duration")) {
							elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("fps")) {
							this.fileFPS = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("width")) {
							stringVideoWidth = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("height")) {
							stringVideoHeight = elem.getAttribute("value");
						}
					}
					// "0" stands for a frame rate not given; a given one is kept, whatever
					// order the children come in
					if (this.fileFPS.isEmpty()) {
						this.fileFPS = "0";
					}
				}
				// Both dimensions are needed. The text is stored as given, for example
				// "1920x1080", and fileResolution becomes their product, 2073600. Non-numeric
				// dimensions keep the text but leave fileResolution unchanged.
				if (stringVideoWidth != null && !stringVideoWidth.isEmpty() && stringVideoHeight != null && !stringVideoHeight.isEmpty()) {
					addAdditionalInfo("resolution", stringVideoWidth + "x" + stringVideoHeight );
					try { fileResolution = Long.parseLong(stringVideoWidth) * Long.parseLong(stringVideoHeight); } catch (NumberFormatException e) { e.printStackTrace(); }
				}
				break;
			}
			
			// only the first audio stream is examined
			curpath = "/StreamInfo/AudioStreams/AudioStream";
			NodeList nodeAudioList = (NodeList) xPath.compile(curpath).evaluate(doc, XPathConstants.NODESET);
			// For the item, only the existence of an AudioStream matters: it sets is_a, which is
			// used after the try.
			for (int i = 0; i < nodeAudioList.getLength(); i++) {
				NodeList childs = nodeAudioList.item(i).getChildNodes();
				if (childs == null) {
					break;
				} else
					is_a = true;
					
				for (int j = 0; j < childs.getLength(); j++) {
					Node n = childs.item(j);
					if(n.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element) n;
						if (elem.getNodeName().equalsIgnoreCase("format")) {
							elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("duration")) {
							elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("samplerate")) {
							elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("channels")) {
							elem.getAttribute("value");
						}
					}
				}
				break;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs after any caught exception too, using whatever flags were set before it. Audio with
		// no video sets is_audio_only; other cases leave it as it was.
		if (!is_v && is_a)
			is_audio_only = true;	
	}
	
	/**
	 * One stream as display text; type comes from the stream list the entry was found in, and
	 * fields absent from the XML stay empty.
	 */
	public class StreamInfo {
		public int type = 0; // 0 - video, 1 - audio, 2 - subtitle
		public String title = "";
		public String format = "";
		public String fps = "";
		public String resolution = "";
		public String samplerate = "";
		public String channels = "";
	}

	public class StreamInfoExt {
		public ArrayList<StreamInfo> videoStreams = null;
		public ArrayList<StreamInfo> audioStreams = null;
		public ArrayList<StreamInfo> subtStreams = null;
		
		/**
		 * All three lists start empty, so readers never see null lists.
		 */
		public StreamInfoExt() {
			videoStreams = new ArrayList<GridData.StreamInfo>();
			audioStreams = new ArrayList<GridData.StreamInfo>();
			subtStreams = new ArrayList<GridData.StreamInfo>();
		}
	}

	/**
	 * Unlike parseAdditionalInfo, this reads every stream of each kind and changes no field of the
	 * item. It returns null for null or empty input. On a caught exception it returns the lists
	 * filled so far rather than null.
	 */
	public StreamInfoExt parseAdditionalInfo_Ext(String newInfoXml) {
		if (newInfoXml == null || newInfoXml.isEmpty())
			return null;
		
		StreamInfoExt streamInfoExt = new StreamInfoExt();
		
		String curpath = "";
		
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(newInfoXml));
			Document doc = docBuilder.parse(is);
			
			if (doc == null)
				return null;
			
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			String stringStreamName = "";
			curpath = "/StreamInfo/name";
			Node nodeStreamName = (Node) xPath.compile(curpath).evaluate(doc, XPathConstants.NODE);
			if (nodeStreamName != null) {
				Element elem = (Element) nodeStreamName;
				stringStreamName = elem.getAttribute("value");
			}
			
			String stringStreamDuration = "";
			curpath = "/StreamInfo/duration";
			Node nodeStreamDuration = (Node) xPath.compile(curpath).evaluate(doc, XPathConstants.NODE);
			if (nodeStreamDuration != null) {
				Element elem = (Element) nodeStreamDuration;
				stringStreamDuration = elem.getAttribute("value");
			}
			
			curpath = "/StreamInfo/VideoStreams/VideoStream";
			NodeList nodeVideosList = (NodeList) xPath.compile(curpath).evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeVideosList.getLength(); i++) {
				NodeList childs = nodeVideosList.item(i).getChildNodes();
				if (childs == null) {
					break;
				}

				StreamInfo si = new StreamInfo();
				si.type = 0;
				
				String stringVideoWidth = "";
				String stringVideoHeight = ""; 
				for (int j = 0; j < childs.getLength(); j++) {
					Node n = childs.item(j);
					if(n.getNodeType()==Node.ELEMENT_NODE) {
						Element elem = (Element) n;
						if (elem.getNodeName().equalsIgnoreCase("title")) {
							si.title = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("format")) {
							si.format = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("fps")) {
							// A trailing ".00" is trimmed, so "25.00" becomes "25" while "29.97"
							// is kept.
							si.fps = elem.getAttribute("value");
							if (si.fps.endsWith(".00"))
								si.fps = si.fps.substring(0, si.fps.lastIndexOf('.'));
						} else if (elem.getNodeName().equalsIgnoreCase("width")) {
							stringVideoWidth = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("height")) {
							stringVideoHeight = elem.getAttribute("value");
						}
					}
				}
				if (stringVideoWidth != null && !stringVideoWidth.isEmpty() && stringVideoHeight != null && !stringVideoHeight.isEmpty()) {
					si.resolution = stringVideoWidth + "x" + stringVideoHeight;
				}
				streamInfoExt.videoStreams.add(si);
			}
			
			curpath = "/StreamInfo/AudioStreams/AudioStream";
			NodeList nodeAudioList = (NodeList) xPath.compile(curpath).evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeAudioList.getLength(); i++) {
				NodeList childs = nodeAudioList.item(i).getChildNodes();
				if (childs == null) {
					break;
				}

				StreamInfo si = new StreamInfo();
				si.type = 1;
				
				for (int j = 0; j < childs.getLength(); j++) {
					Node n = childs.item(j);
					if(n.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element) n;				
						if (elem.getNodeName().equalsIgnoreCase("title")) {
							si.title = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("format")) {
							si.format = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("samplerate")) {
							si.samplerate = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("channels")) {
							si.channels = elem.getAttribute("value");
							// A channel count becomes a label: 1 gives "Mono" and 2 gives
							// "Stereo". Above 2, the text is one less than the count followed by
							// ".1", so 6 gives "5.1" and 3 gives "2.1". Zero, negative or
							// non-numeric text keeps the raw value.
							int nch = 0;
							try { nch = Integer.parseInt(si.channels); } catch (NumberFormatException e) { e.printStackTrace(); }
							switch (nch) {
								case 1:
									si.channels = "Mono";
									break;
								case 2:
									si.channels = "Stereo";
									break;
								default: 
									if (nch > 2) {
										si.channels = String.valueOf(nch-1) + ".1";
									}
									break;
							}
						}
					}
				}
				streamInfoExt.audioStreams.add(si);
			}

			curpath = "/StreamInfo/SubtitleStreams/SubtitleStream";
			NodeList nodeSubtitleList = (NodeList) xPath.compile(curpath).evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeSubtitleList.getLength(); i++) {
				NodeList childs = nodeSubtitleList.item(i).getChildNodes();
				if (childs == null) {
					break;
				}

				StreamInfo si = new StreamInfo();
				si.type = 2;
				
				for (int j = 0; j < childs.getLength(); j++) {
					Node n = childs.item(j);
					if(n.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element) n;				
						if (elem.getNodeName().equalsIgnoreCase("title")) {
							si.title = elem.getAttribute("value");
						} else if (elem.getNodeName().equalsIgnoreCase("format")) {
							si.format = elem.getAttribute("value");
						}
					}
				}
				streamInfoExt.subtStreams.add(si);
			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (streamInfoExt); 
	}

	/**
	 * Formats a count of seconds as MM:SS, or as HH:MM:SS once it reaches an hour; hours do not
	 * wrap at 24. For example, 125 gives "02:05", 3725 gives "01:02:05" and 90000 gives
	 * "25:00:00". Zero or negative gives an empty string.
	 */
	private String convertStreamPositionToTime(long Time) {
        long thh = 0, tmm = 0, tss = 0;
        long tns = Time;

        if (tns <= 0)
        	return "";

        thh = tns / 3600;
        tmm = (tns % 3600) / 60;
        tss = (tns % 3600) % 60;
        
        if (thh > 0 || tmm > 0 || tss > 0)
        	if (thh > 0) {
        		return String.format("%02d:%02d:%02d", thh, tmm, tss);
        	} else {
        		return String.format("%02d:%02d", tmm, tss);
        	}
        else
        	return "";
    }
	
	/**
	 * Directories always sort before files. Within the same kind, the order code selects the key:
	 * 0 sorts by id ascending, 2 by size, 3 by modified time, 4 by last playback and 5 by
	 * resolution, all descending. Any other code sorts by name. Ties fall back to a case-sensitive
	 * name comparison.
	 */
	public static class GridDataComparator implements Comparator<GridData> {
		int nOrder = 0;
		
		public GridDataComparator(int order) {
			nOrder = order;
		}
		
		@Override
        public int compare(GridData left, GridData right) {
            int result = 0;
            if (left.isDirectory == right.isDirectory) {
            	// When either name is null, the pair compares equal, whatever the order code and
            	// the other fields.
            	if (left.name != null && right.name != null) {
            		// Each numeric key yields only -1 or 1 when the values differ, so no
            		// subtraction can overflow. For order 0, ids 3 and 7 give -1 and 3 comes
            		// first; for order 2, sizes 500 and 100 give -1 and the larger file comes
            		// first.
            		if (nOrder == 0)
            			result = left.id == right.id
            				? left.name.compareTo(right.name)
            						: left.id > right.id ? 1 : -1;
            		else if (nOrder == 5)
        				if (left.fileResolution == right.fileResolution)
        					result = left.name.compareTo(right.name);
        				else 
        					result = left.fileResolution > right.fileResolution ? -1 : 1;
            		else if (nOrder == 4)
        				if (left.lastTimePlayback == right.lastTimePlayback)
        					result = left.name.compareTo(right.name);
        				else 
        					result = left.lastTimePlayback > right.lastTimePlayback ? -1 : 1;
            		else if (nOrder == 3)
            			if (left.lastModified == right.lastModified)
            				result = left.name.compareTo(right.name);
            			else 
            				result = left.lastModified > right.lastModified ? -1 : 1;
            		else if (nOrder == 2)
            			if (left.fileSize == right.fileSize)
            				result = left.name.compareTo(right.name);
            			else 
            				result = left.fileSize > right.fileSize ? -1 : 1;
            		else
            			result = left.name.compareTo(right.name);
            	}
                else 
                	result = 0;
            } else  if (left.isDirectory)
            	result = -1;
            else if (!left.isDirectory)
            	result = 1;

            return result;
        }
	}
	
}
