/*
 * Drives the graffathon15 sketch through JUnit. Each test launches it with runSketch and waits on
 * its frame counter. It then shifts the sketch's clock, player or mouse and checks pg, the tint,
 * the active part or the exit flag. Exiting only sets exited, so end() stops the sketch and
 * disposes its window after every test.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

// Runs the sketch as main() does, on the display that the README's test command gives it.
public class graffathon15Test {
  /**
   * Written when the sketch exits and read by waitFor polls on the test thread, hence volatile.
   */
  volatile boolean exited;
  graffathon15 sketch = new graffathon15() {
    protected void exitActual() {
      exited = true;
    }
  };

  void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls at most 200 times at 25 ms each, about 5 s, and returns quietly on timeout, so the
    // assertion that follows reports the failure.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
    }
  }

  void frames(int n) throws InterruptedException {
    // The target is fixed before waiting, so frames(2) at frameCount 40 waits for 42.
    int until = sketch.frameCount + n;
    waitFor(() -> sketch.frameCount >= until);
  }

  // holds the frames back so that pg can be read while nothing draws to it
  void hold() throws InterruptedException {
    sketch.noLoop();
    Thread.sleep(200);
  }

  void click() {
    sketch.dispatchEvent(new MouseEvent(sketch, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1));
  }

  @Before
  public void start() throws InterruptedException {
    PApplet.runSketch(new String[] {"graffathon15"}, sketch);
    // Waiting three frames lets setup finish and pg exist before any test reads it.
    frames(3);
  }

  @After
  public void end() {
    sketch.stop();
    sketch.exit();
    sketch.frame.dispose();
  }

  @Test
  public void setupSizesPgToTheDisplayPlaysAndHoldsBothParts() {
    assertEquals(sketch.displayWidth, sketch.pg.width);
    assertEquals(sketch.displayHeight, sketch.pg.height);
    assertTrue(sketch.player.isPlaying());
    assertTrue(graffathon15.effects[0] instanceof graffathon15.Drip);
    assertTrue(graffathon15.effects[1] instanceof graffathon15.Drip2);
  }

  @Test
  public void dripPullsEachColumnDownByItsOwnLength() throws InterruptedException {
    graffathon15.Drip drip = (graffathon15.Drip) graffathon15.effects[0];
    PImage img = drip.img;
    PGraphics pg = sketch.pg;
    hold();
    assertEquals(img.get(0, 0), pg.get(0, 0));
    drip.t0 = sketch.millis() - 18500;  // the drip has run its 15 s
    sketch.loop();
    frames(2);
    hold();
    for (int i = 0; i < pg.width; i++) {
      // Column i samples image column img.width*i/pg.width, and its length is scaled by
      // pg.height/img.height: dy 50 on a 500-high image shown 1000 high gives 100.
      float length = drip.dy[img.width * i / pg.width] * pg.height / img.height;
      int j = 0;
      // Counts the fully transparent pixels, value 0, from the top down; the tolerance 1 +
      // length/20 allows 6 px at length 100.
      while (j < pg.height && pg.get(i, j) == 0) {
        j++;
      }
      assertEquals(length, j, 1 + length / 20);
      assertEquals(0xff, pg.get(i, pg.height - 1) >>> 24);
    }
  }

  @Test
  public void drip2TintFlashesWhenThePlayheadMeetsATatum() throws InterruptedException {
    graffathon15.Drip2 drip2 = (graffathon15.Drip2) graffathon15.effects[1];
    assertEquals(119, drip2.tatumtimes.length);
    assertEquals(59500, drip2.tatumtimes[118]);
    sketch.activePart = 1;
    sketch.player.pause();
    // With the player paused, cueing moves the playhead without time running on, so the tint
    // depends only on the cued position.
    sketch.player.cue(10460);
    frames(2);
    assertEquals(sketch.color(220, 20, 30), sketch.g.tintColor);
    sketch.player.cue(10300);
    frames(2);
    assertEquals(sketch.color(200, 0, 0), sketch.g.tintColor);
  }

  @Test
  public void theTimelineMovesToPart2After25sAndExitsAfter60s() throws InterruptedException {
    // Moving startTime back fakes elapsed time: 24.5 s stays in part 0, and 25.1 s must switch to
    // part 1.
    sketch.startTime = sketch.millis() - 24500;
    frames(3);
    assertEquals(0, sketch.activePart);
    sketch.startTime = sketch.millis() - 25100;
    waitFor(() -> sketch.activePart == 1);
    assertEquals(1, sketch.activePart);
    sketch.startTime = sketch.millis() - 59500;
    frames(3);
    assertFalse(exited);
    sketch.startTime = sketch.millis() - 60100;
    waitFor(() -> exited);
    assertTrue(exited);
  }

  @Test
  public void aClickShowsPart2AndAClickOnTheLastPartEndsTheDemo() throws InterruptedException {
    graffathon15.Drip2 drip2 = (graffathon15.Drip2) graffathon15.effects[1];
    click();
    waitFor(() -> drip2.t0 >= 0);
    assertEquals(1, sketch.activePart);
    assertFalse(exited);
    click();
    waitFor(() -> exited);
    assertTrue(exited);
  }

  @Test
  public void stopClosesThePlayerAndDrawsNoMoreFrames() throws InterruptedException {
    sketch.stop();
    Thread.sleep(300);
    // The 300 ms sleep lets a frame already in progress finish before the frame count and playhead
    // are sampled.
    int frame = sketch.frameCount;
    int position = sketch.player.position();
    Thread.sleep(500);
    assertEquals(frame, sketch.frameCount);
    assertEquals(position, sketch.player.position());
  }
}
