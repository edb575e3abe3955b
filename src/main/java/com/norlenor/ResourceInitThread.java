package com.norlenor;

final class ResourceInitThread extends Thread {

    /**
     * Starts executing the active part of the class' code. This method is called when a thread is started
     * that has been created with a class which implements runnable.
     */
    public final void run() {

        int imageOffset;

        // Guards against loading twice, both while a load runs and after it is done.
        if (ImageResources.loading == true || ImageResources.initialized == true) {
            return;
        }

        ImageResources.loading = true;

        // Preloads image ids 129 to 155 before the audio player is set up.
        for (imageOffset = 129; imageOffset < 156; imageOffset++) {
            ImageResources.loadImage(imageOffset);
        }

        try {
            ImageResources.soundPlayer = MediaPlayer.create();
            ImageResources.soundPlayer.setLoopCount(1);
            ImageResources.soundPlayer.load();
        }
        catch(final Exception e) {
            // A null soundPlayer marks that no audio player is available.
            ImageResources.soundPlayer = null;
        }

        ImageResources.initialized = true;
        ImageResources.loading = false;
    }
}
