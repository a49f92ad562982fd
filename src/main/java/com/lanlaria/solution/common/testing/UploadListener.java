package com.lanlaria.solution.common.testing;

/**
 * Listener informed of published uploads.
 */
public interface UploadListener {
    
    /**
     * Informs that a file has been uploaded.
     *
     * @param request the request from the "publish".
     * @param location the name of the file uploaded.
     */
    public void uploadPublished(String request, String location);
    
}
