/*
 * Launches the drive2 sketch with PApplet.runSketch in a temporary folder seeded with copies of
 * data/ and a fresh score file, then sets its fields and posts key events to check game rules.
 * drive() stops the animation loop, waits for the frame already in progress to finish, clears the
 * loading flag and moves traffic out of the way. After that, step() advances exactly one frame per
 * redraw, and waitFor polls until the frame counter moves. Most tests follow the same order:
 * drive, change state, step, assert. field() reads private fields through reflection.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.event.KeyEvent;

// Drives the real sketch as main does, in a temporary sketch folder holding a copy of data/.
class drive2Test
{
  @TempDir
  Path dir;
  drive2 s;

  @BeforeEach
  void open() throws Exception
  {
    // Files.walk visits a directory before its contents, so each directory is copied as an empty
    // folder before its files land in it. Resolving the relative path inside dir reproduces the
    // data/ layout.
    try (Stream<Path> files = Files.walk(Paths.get("data")))
    {
      for (Path p : (Iterable<Path>) files::iterator)
      {
        Files.copy(p, dir.resolve(p.toString()));
      }
    }
    // Written after the copy so every test starts from the same score file. The startup test
    // expects bestScore 2 from these contents.
    Files.writeString(score(), "9\n2\n");
    s = new drive2();
    // The sketch path makes the sketch read and write data/ inside the temporary folder rather
    // than the real one.
    PApplet.runSketch(new String[]{"--sketch-path=" + dir, "drive2"}, s);
    // Fields are not read until the first frame has been counted.
    waitFor(() -> s.frameCount > 0);
  }

  @AfterEach
  void close()
  {
    s.dispose();
  }

  Path score()
  {
    return dir.resolve("data/score.txt");
  }

  void waitFor(BooleanSupplier done) throws InterruptedException
  {
    // Ten-second ceiling, so a stalled sketch fails with "timed out" instead of hanging the build.
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(1);
    }
  }

  // Stops the animation thread, skips the loading screen and parks the traffic far above.
  void drive() throws InterruptedException
  {
    s.noLoop();
    int f;
    // After noLoop a draw may still be running, so this repeats until frameCount stays the same
    // across a 50 ms sleep.
    do
    {
      f = s.frameCount;
      Thread.sleep(50);
    } while (f != s.frameCount);
    s.loading = false;
    for (drive2.Casual c : s.car)
    {
      c.y = -5000;
    }
    // One frame runs with loading off before any test changes state.
    step(1);
  }

  void step(int frames) throws InterruptedException
  {
    for (int i = 0; i < frames; i++)
    {
      int f = s.frameCount;
      s.redraw();
      waitFor(() -> s.frameCount != f);
    }
  }

  void key(int action, char key, int keyCode)
  {
    // The native event is null and there are no modifiers. spaceRestartsOnlyAfterACrash checks the
    // result without stepping, so it relies on the event taking effect while the loop is stopped.
    s.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
  }

  // A car in the player's lane whose back overlaps the player's front.
  void crashIntoCar() throws InterruptedException
  {
    // The player's x is set 5 left of car[3].x, and car[3] is placed 40 above the player's y.
    s.me.x = s.car[3].x - 5;
    s.car[3].y = s.me.y - 40;
    step(1);
  }

  static Object field(Object o, String name)
  {
    try
    {
      // getDeclaredField only finds fields declared on the runtime class itself. The checked
      // exception is wrapped so lambdas can call this.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void startReadsBestScoreShowsLoadingScreenThenDrives() throws Exception
  {
    assertEquals(2, s.bestScore);
    assertTrue(s.loading);
    waitFor(() -> !s.loading);
    assertEquals(181, s.startTime);
    float y = s.car[0].y;
    // The starting values are captured first, so the waits end once the traffic and the street
    // have both moved.
    Object streetY = field(s.street, "y1");
    waitFor(() -> s.car[0].y != y);
    waitFor(() -> !field(s.street, "y1").equals(streetY));
  }

  @Test
  void steeringLeansAndDriftsUntilTheKeyIsReleased() throws Exception
  {
    drive();
    float x = s.me.x;
    key(KeyEvent.PRESS, 'd', 'D');
    step(3);
    assertTrue(s.me.getRotation() > 0 && s.me.x > x);
    key(KeyEvent.RELEASE, 'd', 'D');
    float lean = s.me.getRotation();
    step(2);
    // The lean does not change once the key is released.
    assertEquals(lean, s.me.getRotation());
    key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.LEFT);
    step(20);
    assertEquals(-1.0, s.me.getRotation(), 0.1);
    float leftmost = s.me.getRotation();
    x = s.me.x;
    step(1);
    assertEquals(leftmost, s.me.getRotation());
    assertTrue(s.me.x < x);
  }

  @Test
  void overtakingScoresOncePerPassOnlyBetweenTheOuterLanes() throws Exception
  {
    drive();
    s.score = 99;
    // car[0] is placed w+1 above the player. Five frames later the score goes from 99 to 100, and
    // the street speed is 400.
    s.car[0].y = s.me.y - s.car[0].w - 1;
    step(5);
    assertEquals(100, s.score);
    assertEquals(2, s.scoreSpeed);
    assertEquals(400.0F, field(s.street, "speed"));

    // At x=60 the same kind of pass leaves the score unchanged, and the street drops to 300. The
    // car then moves by speed minus a quarter of speed, over half the frame rate. For example,
    // speed 200 gives a move of 150/(frameRate/2).
    s.me.x = 60;
    step(1);
    s.car[1].y = s.me.y - s.car[1].w - 1;
    float y = s.car[1].y;
    step(1);
    assertEquals(100, s.score);
    assertEquals(300.0F, field(s.street, "speed"));
    assertEquals(y + (s.car[1].speed - (int) (s.car[1].speed / 4)) / (s.frameRate / 2), s.car[1].y, 0.01);
  }

  @Test
  void crashIntoACarEndsTheDrive() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures stdout to check the printed score. The finally block restores it even when the
    // drive fails.
    System.setOut(new PrintStream(printed, true));
    try
    {
      drive();
      s.score = 4;
      crashIntoCar();
    }
    finally
    {
      System.setOut(out);
    }
    assertTrue(s.collision);
    // A car crash leaves hitCounter at 2, while the edge test below expects 1.
    assertEquals(2, s.hitCounter);
    assertTrue(s.car[0].speed < 0);
    assertTrue(printed.toString().contains("Your Score: 4"));
  }

  @Test
  void touchingTheWindowEdgeOutsideTheLanesEndsTheDrive() throws Exception
  {
    drive();
    s.me.x = 5;
    step(1);
    assertTrue(s.collision);
    assertEquals(1, s.hitCounter);
  }

  @Test
  void everyCrashKeepsTheBestScoreInTheFile() throws Exception
  {
    drive();
    s.score = 5;
    crashIntoCar();
    assertEquals("5", Files.readString(score()).trim());
    // Space after the crash starts a new drive. The lower score of 1 leaves the stored 5 in place.
    key(KeyEvent.PRESS, ' ', 32);
    drive();
    s.score = 1;
    crashIntoCar();
    assertEquals("5", Files.readString(score()).trim());
  }

  @Test
  void pauseFreezesTheDriveUntilPressedAgain() throws Exception
  {
    drive();
    s.car[0].y = 100;
    key(KeyEvent.PRESS, 'p', 'P');
    step(3);
    assertTrue(s.pause);
    assertEquals(100, s.car[0].y);
    // Uppercase 'P' with the same keyCode toggles the pause off again.
    key(KeyEvent.PRESS, 'P', 'P');
    step(1);
    assertTrue(s.car[0].y > 100);
  }

  @Test
  void spaceRestartsOnlyAfterACrash() throws Exception
  {
    drive();
    s.score = 3;
    // Before any crash, space neither restarts the drive nor resets the score.
    key(KeyEvent.PRESS, ' ', 32);
    assertEquals(1, s.drives);
    assertEquals(3, s.score);
    s.me.x = 5;
    step(1);
    drive2.Casual[] traffic = s.car;
    key(KeyEvent.PRESS, ' ', 32);
    assertEquals(2, s.drives);
    assertEquals(0, s.score);
    assertFalse(s.collision);
    assertNotSame(traffic, s.car);
    assertEquals(400.0F, field(s.street, "speed"));
  }

  @Test
  void onlyCrossingEdgesCountAsAHit() throws Exception
  {
    drive();
    // Overlapping collinear segments and parallel segments do not set collision, while the
    // crossing diagonals do.
    s.lineCheck(0, 0, 10, 0, 5, 0, 15, 0, 0);
    s.lineCheck(0, 0, 10, 0, 0, 5, 10, 5, 0);
    assertFalse(s.collision);
    s.lineCheck(0, 0, 10, 10, 0, 10, 10, 0, 0);
    assertTrue(s.collision);
  }

  @Test
  void anExplosionCyclesThroughAllSixteenFrames() throws Exception
  {
    drive();
    s.me.x = 5;
    List<Object> starts = new ArrayList<>();
    for (int i = 0; i < 40; i++)
    {
      step(1);
      Object f = field(s.ex[0], "f");
      if (!starts.contains(f))
      {
        starts.add(f);
      }
    }
    // The assertion compares the second and third distinct values of f, in the order they were
    // first seen.
    assertEquals(16, (int) starts.get(2) - (int) starts.get(1));
  }
}
