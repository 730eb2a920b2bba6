/*
 * Holds the service and the absolute path that mergeAndDelete passes, with a FileDeleteTask result
 * callback, when deleting a merged cache file.
 */
package quran.tilawatequran.YusufKalo;

final class FileDeleteResultListener implements FileDeleteTask.DeleteResultListener {
    final String absolutePath;
    final AudioCacheService service;

    FileDeleteResultListener(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onResult(boolean deleted) {

    }
}
