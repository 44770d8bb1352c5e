/*
 * Contract for one stateful encode: add() takes each picture and its display time, finish()
 * completes the output, and close() cleans up whatever remains.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;

/**
 * One encoder: a picture, its display time in milliseconds, and finally all
 * of it written out or discarded. Stateful on purpose: a sink is one encode,
 * and {@link #close()} undoes whatever {@link #finish()} did not get to finish.
 */
interface Sink extends AutoCloseable {

  void add(BufferedImage picture, int durationMillis) throws EncodeException;

  void finish() throws EncodeException;

  @Override
  void close();
}
