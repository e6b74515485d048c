package veg.network.mediaplayer.uploader;

/** The upload service of the pro edition. */
public class MyServicePro extends MyService {
}
