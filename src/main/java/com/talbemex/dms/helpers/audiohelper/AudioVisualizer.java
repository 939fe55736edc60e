package com.talbemex.dms.helpers.audiohelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.ByteBuffer;

/**
 * This class provides static functions that perform audio visualization. The input to each method is
 * typically the AudioManager.CapturedRegion data as a direct byte buffer of 16 bit signed audio
 * samples.
 */
class AudioVisualizer {

  /**
   * Scales an FFT amplitude to a pixel offset in frequencyCircle; an amplitude of 1.0 moves a
   * point 8 pixels outward.
   */
  private static final int mnvMaxDeviation = 8;

  /**
   * Shared by every bitmapPulse call; setScale resets it each time, so nothing carries over
   * between frames.
   */
  private static final Matrix mCircleMatrix = new Matrix();

  //this is a vertical scaling slope for the oscilloscope
  private static float mfSlope = 1f / 32767f;

  /**
   * lastX, lastY, linearScale and mfSlope are static and rewritten by each oscilloscope call, so
   * both oscilloscope methods share them.
   */
  private static float lastY = 0f;
  private static float lastX = 0f;
  private static float linearScale = 0f;

  /**
   * Renders the default pulse visualization. Scales the bitmap based on the magnitude (i.e. loudness) of
   * the data at a specified frequency range.
   *
   * @param fft float amplitudes of the frequencies.
   * @param canvas output canvas to draw on
   * @param paint extra information about how to draw it
   * @param width physical size of the view on screen
   * @param height physical size of the view on screen
   * @param bitmap graphical object to draw on the canvas
   * @param start initial FFT index of the frequency range to scale
   * @param end final FFT index of the frequency range to scale
   */
  public static void bitmapPulse(float[] fft, Canvas canvas, Paint paint, int width,
      int height, Bitmap bitmap, int start, int end) {

    if (fft != null) {
      //Get the largest part of this audio signal
      float max = 0;
      // end is exclusive, and both bounds must lie within fft.
      for (int i = start; i < end; i++) {
        if (Math.abs(fft[i]) > max) {
          max = Math.abs(fft[i]);
        }
      }

      //intensity scales it value to 0<-->1+.5
      float intensity = (float) (1 + max * .5);
      // The scale is 1 plus half the peak, so a peak of 1.0 gives 1.5. The translate keeps the
      // scaled bitmap centred: a view 400 wide with a bitmap 100 wide at scale 1.5 gives a left
      // edge of 200 - 50 * 1.5 = 125.
      mCircleMatrix.setScale(intensity, intensity);
      mCircleMatrix.postTranslate(
          width / 2 - bitmap.getWidth() / 2 * intensity,
          height / 2 - bitmap.getHeight() / 2 * intensity);
      canvas.drawBitmap(bitmap, mCircleMatrix, paint);

    } else {
      // Without data the bitmap is drawn centred at its natural size.
      mCircleMatrix.setScale(1, 1);
      mCircleMatrix.postTranslate(width / 2 - bitmap.getWidth() / 2,
          height / 2 - bitmap.getHeight() / 2);
      canvas.drawBitmap(bitmap, mCircleMatrix, paint);
    }
  }

  /**
   * Shows the frequency power visually as a circle with spikes, like a bicycle wheel rotated.
   *
   * @param fft float amplitudes of the frequencies.
   * @param channel which channel
   * @param canvas output canvas to draw on
   * @param paint extra information about how to draw it
   * @param paintAltColor extra information about how to draw it
   * @param paintAlpha extra information about how to draw it
   * @param seperation hop size between calculated points, point every n samples
   * @param width physical size of the view on screen
   * @param height physical size of the view on screen
   * @param diameter diameter to be drawn around
   * @param offset center offset to be drawn around
   */
  public static void frequencyCircle(float[] fft, int channel, Canvas canvas,
      Paint paint, Paint paintAltColor, Paint paintAlpha, int seperation, int width, int height,
      int diameter, int offset) {

    int prevX = 0;
    int prevY = 0;
    int firsty = 0;
    int firstx = 0;
    boolean firstPoint = true;

    // Only the first half of fft is drawn, spread over a full turn; 512 values give 256 points
    // 1.40625 degrees apart.
    float frequencyDeltaAngle = 360f / (fft.length / 2);
    for (int i = 0; i < fft.length / 2; i += seperation) {

      // scale the amplitude of this frequency
      float pointToDraw = (float) ((fft[i]) * (float)mnvMaxDeviation);
      // distance of this point from the center
      double length = diameter + pointToDraw;
      // Adding 90 degrees puts bin 0 straight above the centre, and higher bins run clockwise on
      // screen. The centre sits 2 * offset above the middle of the view.
      double rotationdeg = (float) (frequencyDeltaAngle * i * Math.PI / 180) + Math.PI / 2;
      int x = (int) ((double) (width / 2) - length * Math.cos(rotationdeg));
      int y = (int) ((double) (height / 2 - offset * 2) - length * Math.sin(rotationdeg));
      // The first point is drawn as a zero-length line in paintAltColor and remembered, so the
      // outline can be closed back to it.
      if (firstPoint) {
        firstPoint = false;
        canvas.drawLine(x, y, x, y, paintAltColor);
        firsty = y;
        firstx = x;
      } else {
        canvas.drawLine(prevX, prevY, x, y, paint);
      }
      prevY = y;
      prevX = x;
    }
    // close the circle
    canvas.drawLine(prevX, prevY, firstx, firsty, paint);

  }

  /**
   * Visually plots the time based audio data as a long running continuous line.
   *
   * @param audiodata byte array of the same size as float will not work
   * @param channel which channel
   * @param canvas output canvas to draw on
   * @param paint extra information about how to draw it
   * @param paintAltColor extra information about how to draw it
   * @param standardDeviationColor extra information about how to draw it
   * @param seperation hop size between calculated points, point every n samples
   * @param width physical size of the view on screen
   * @param height physical size of the view on screen
   */
  public static void oscilloscope(ByteBuffer audiodata, int channel, Canvas canvas,
      Paint paint, Paint paintAltColor, Paint standardDeviationColor, int seperation, int width,
      int height) {

    // Capacity, not limit, sets the sample count. Absolute getShort reads leave the position
    // unchanged and use the buffer's byte order.
    int timeDataSize = audiodata.capacity() / 2; //16 bit mono data
    lastX = 0;
    //We have mono 16bit data, a sample value of 22000 maps to half the height
    mfSlope = height / 2f / 22000f;
    float firstPoint = mfSlope * ((float) audiodata.getShort(0));
    lastY = (height / 2) - firstPoint;

    //scale the input data to the width of this drawable area
    linearScale = (float) (timeDataSize * 2) / (float) width;

    int sampleAt = 0;

    // A copy, so the caller's paint keeps its alpha; lines are drawn at half opacity.
    Paint alphaPaint = new Paint(paint);
    alphaPaint.setAlpha(127);

    for (int i = 1; i < width; i += seperation) {
      // Clearing the low bit rounds down to an even byte offset, so each read starts on a 16-bit
      // sample boundary.
      sampleAt = (int) (linearScale * (float) i) & ~1;

      float pt = (height / 2) - (mfSlope * (float) audiodata.getShort(sampleAt));
      canvas.drawLine(lastX, lastY, i, pt, alphaPaint);
      lastY = pt;
      lastX = i;
    }

  }

  /**
   * Draws the time based audio data as a continuous line, scaled such that full amplitude fills
   * 1/4 of the output canvas height above and below the middle.
   */
  public static void standardOscilloscope(ByteBuffer audiodata, int sizeOfData, Canvas canvas,
      Paint mPaint, int seperation, int width, int height) {

    int timeDataSize = sizeOfData;
    //scale the 16 bit data to 2/4 the current height of this drawable area (1/4 +- max).
    mfSlope = height / 4f / (32768);
    float middleOfScreen = (float) height / 2f;

    //scale the input data to the width of this drawable area
    linearScale = (float) timeDataSize / (float) width;
    lastX = 0;
    lastY = middleOfScreen + (mfSlope * (float) audiodata.getShort(0));

    for (int i = 2; i < width; i += seperation) {
      if (i >= width) {
        break;
      }

      //linear scaling, silent in the middle
      int sampleAt = (int) Math.floor((float) (i) * linearScale + 0);
      // Odd offsets are rounded up to even, so 7 becomes 8 and reads stay on sample boundaries.
      // sampleAt + 1 must still lie inside the buffer.
      float pt = (middleOfScreen + (1 * mfSlope * (float) audiodata.getShort(
          sampleAt + (sampleAt & 1))));
      canvas.drawLine(lastX, lastY, i, pt, mPaint);
      lastY = pt;
      lastX = i;
    }
  }
}
