package veg.network.mediaplayer.uploader;

/** The upload service of the free edition. */
public class MyServiceFree extends MyService {
}
