package app.camera.vision;

import atws.camera.GraphicOverlay;
import camera.frame.ImageFrame;

import java.nio.ByteBuffer;

/**
 * Processes image buffers coming from the camera.
 */
public interface ImageProcessor {
  /** Processes an image buffer from the camera. */
  void processImage(ByteBuffer data, ImageFrame frame, GraphicOverlay graphicOverlay);

  void stop();
}
