/*
 * Plays an audio track and shows two full-screen image effects one after another. Each effect
 * writes pixel by pixel into an offscreen buffer, and the buffer is then copied to the window.
 * setup creates the buffer, loads the track, sets up both effects and then starts playback. draw
 * compares elapsed time with partTimes to pick the active effect, moves on when its slot runs out,
 * and exits after the last one; a mouse click also skips ahead.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class graffathon15 extends PApplet {

  float startTime = -1;
  int activePart = 0;
  int lastPart = -1;  
  PGraphics pg; 
  /**
   * Length in milliseconds of each part, in the same order as effects: 25 s for the first and 35 s
   * for the second.
   */
  static float[] partTimes = {25*1000, 35*1000};
  static Effect[] effects;

  Minim minim;
  AudioPlayer player;

  public interface Effect {
    public void setup(PGraphics pg);
    public void draw(PGraphics pg);
  }

  public class    Drip implements Effect {
    PImage img;
    float[] dy;
    float time;
    float t0;
    /**
     * Each image column gets a random upward shift of up to 120 pixels. t0 is taken here, so
     * Drip's timing counts from sketch setup.
     */
    public void setup(PGraphics pg) {
      img = loadImage(dataPath("skull.jpg"));
      dy = new float[img.width];
      for (int i=0; i<img.width; i++) {
        dy[i] = random(120);
      }
      t0 = millis();      
    }
    public void draw(PGraphics pg) {
      pg.beginDraw();
      // tint is set on the sketch, not on pg, so it colours the buffer when draw copies it with
      // image, not the pixels set below.
      tint(200f, 0f, 0f);
      for (int j=0; j<pg.height; j++) {
        for (int i=0; i<pg.width; i++) {
          // Each buffer pixel samples the image scaled to the buffer size, with its row moved up
          // by its column's dy. The factor is zero for 3.5 s and then grows by 1 every 15 s
          // without clamping. At 11 s it is 0.5, so a column with dy 100 samples 50 rows higher.
          pg.set(i, j, img.get((int)(1f*img.width*i/pg.width), 
          (int)(1f*img.height*j/pg.height)+(int)lerp(0, -1f*dy[(int)(1f*img.width*i/pg.width)], max(millis()-t0-3500f,0)/15000f )
            )
            ); //FIX: hard-coded values
        }
      }
      pg.endDraw();
    }
  }

  public class Drip2 implements Effect {
    PImage img;
    float[] dx;
    float time;
    float t0 = -1f;
    int[] tatumtimes;
    
    // true when val lies within slack of reference, inclusive
    public boolean isWithin(float val, float reference, float slack) {
      if (val <= reference+slack && val >= reference-slack) {
        return true;
      }
      return false;
    }    

    public void setup(PGraphics pg) {
      img = loadImage(dataPath("skull2.jpg"));
      String[] metadata = loadStrings("kiva_valtakunta_Siel2.met");
      // The first three lines are counts; only the tatum count is used beyond printing.
      int ntatum = Integer.parseInt(metadata[0]);
      int nbeat = Integer.parseInt(metadata[1]);
      int nbar = Integer.parseInt(metadata[2]);
      println("Expecting " + ntatum + " tatums, " + nbeat + " beats, " + nbar + " bars.");
      tatumtimes = new int[ntatum];
      // tatum times follow the three count lines, given in seconds
      for (int t=3; t<ntatum+3; t++) {
        // Seconds become integer milliseconds so they can be compared with player.position().
        tatumtimes[t-3] = (int)(parseFloat(metadata[t])*1000f);
      }        
      dx = new float[img.height];
      for (int i=0; i<img.height; i++) {
        dx[i] = random(30); //FIX: hard-coded values
      }
    }
    public void draw(PGraphics pg) {
      // t0 is set on the first draw, so this effect's timing counts from when it becomes active.
      if (t0 < 0f) {
        t0 = millis();      
      }
      int playhead = player.position();
      int resolution = 75;
      int hereTatum = 0;
      // hereTatum is 0 here, so the scan runs only if the playhead is closer to tatum 1 than to
      // tatum 0. With tatums at 0, 500 and 1000 ms and a playhead at 620, it finds index 2.
      if (abs(tatumtimes[min(hereTatum+1,tatumtimes.length)] - playhead) < abs(tatumtimes[hereTatum] - playhead)) {
        for (int t = 0; t<tatumtimes.length; t++) {
          if (playhead < tatumtimes[t]) {
            println("Found tatum "+t+" at "+tatumtimes[t], " which is after "+playhead);
            hereTatum = t;
            break;
          }
        }
      }
      println("Waiting for tatum " + hereTatum + " at "+ tatumtimes[hereTatum] + ", now at "+player.position());
      pg.beginDraw();
      // Within 75 ms of that tatum either way, a brighter tint is used.
      if (isWithin(playhead, tatumtimes[hereTatum], resolution)) {
        println("Hit tatum "+ tatumtimes[hereTatum] + " with playhead at " + player.position());
        tint(220f, 20f, 30f);
      } else {
        tint(200f, 0f, 0f);
      }
      for (int j=0; j<pg.height; j++) {
        for (int i=0; i<pg.width; i++) {
          // The column shifts left by the row's dx, ramped like Drip. From 6.5 s on, a jitter of
          // up to 20 pixels is added, redrawn at random for every pixel.
          pg.set(i, j, img.get((int)(1f*img.width*i/pg.width)+
                               (int)lerp(0f, -1f * dx[(int)(1f * img.height * j/pg.height) ], max(millis() - t0 - 3500f, 0) / 15000f )+
                               (int)(map(max(millis()-t0-6500,0), 0, 15000, 0, 1f)*20f*sin(random(PI*2)))
               ,
          (int)(1f*img.height*j/pg.height)
                              )
          ); //FIX: hard-coded values
        }
      }
      pg.endDraw();      
    }
  }


  public void setup() {
    //set up graphics context, set up effect slots
    pg = createGraphics(displayWidth, displayHeight);
    pg.background(0);
    pg.setSize(displayWidth, displayHeight);
    size(displayWidth, displayHeight);  
    println("Tried to create graphics at size "+displayWidth+"x"+displayHeight+
    ", got "+pg.width+"x"+pg.height);
    pg.smooth(); 
    frameRate(25);    
    frame.setResizable(true);   
    frame.setSize(displayWidth, displayHeight);  
    sketchFullScreen();
    minim = new Minim(this);
    player = minim.loadFile(dataPath("kiva_valtakunta_Siel2.mp3"));
    effects = new Effect[2];
    effects[0] = new Drip();
    effects[1] = new Drip2();
    for (Effect e : effects) {
      e.setup(pg);
    }
    player.play();
  }


  public void draw() {
    if (startTime==-1) {
      startTime = millis();
    }
    lastPart = activePart;
    // start of the active part is the sum of all earlier part lengths
    float sum=0f;
    for (int i=0; i< activePart; i++) {
      sum += partTimes[i];
    }
    // For part 1, sum is 25000, so the part ends once more than 60000 ms have passed since
    // startTime.
    if (activePart < effects.length && (millis() - sum - startTime) > (partTimes[activePart])) {
      println(millis()-sum-startTime + " greater than " + partTimes[activePart] +", moving on to next part...");
      lastPart = activePart++;
    }
    if (activePart < effects.length) {
      effects[activePart].draw(pg); 
    } else {
      exit();
    }
    image(pg, 0, 0);
  }
  public void mouseClicked() {
    // Skips to the next part; past the last one, the next draw exits.
    lastPart = activePart++;
  }
  public void stop() {
    player.close();
    minim.stop();
    super.stop();
  }
  
  public static void main(String[] passedArgs) {
    // Fixed options come before any passed arguments.
    String[] appletArgs = new String[] {"--full-screen", "--bgcolor=#666666", "--hide-stop", "graffathon15"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
