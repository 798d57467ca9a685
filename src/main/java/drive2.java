/*
 * A top-down driving game built on Processing. setup loads the images, font and saved best score,
 * and draw runs once per frame: it shows a loading image for 180 frames, then scrolls the street,
 * moves the player's car and seven other cars, and draws explosions and the score bar. Each frame
 * the player's rotated corners are tested as line segments against the corners of every nearby
 * car, and a hit calls crash. crash stops the street, turns the untouched cars back up the road,
 * saves the best score and leads to the end screen. State is shared through the sketch's fields,
 * which all the inner classes read directly: collision, onRoad, onStreet, score, scoreSpeed and
 * hitCounter. Space restarts a drive after a crash, and 'p' toggles pause.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

/**
 * Processing calls settings, then setup, then draw every frame, and calls keyPressed or
 * keyReleased on input.
 */
public class drive2 extends PApplet
{
  //variables
  public boolean drive, collision, onRoad, onStreet, loading, pause;
  /**
   * faktor sets car width as width/faktor in integer division (400/19 = 21), the player speed
   * (faktor*10 = 190), the steering step PI/(faktor*2) and a 19-pixel inset of the street's left
   * edge.
   */
  public int faktor, hitCounter, maxHits, score, bestScore, drives, startTime, kills;
  /**
   * Multiplies each new car's speed in setCar; Casual.check sets it to score/100+1 with integer
   * division, so it only rises at every 100 points.
   */
  public float scoreSpeed;
  public PImage loadingScreen;

  //objects
  public Menu menu;
  public Street street;
  public Me me;
  public Casual car[];
  /**
   * Only the first hitCounter entries are drawn each frame.
   */
  public Explosion ex[];


  public void setup()
  {
    
    // Bar rectangles are positioned by their centre because of this mode.
    rectMode(CENTER);
    loadingScreen = loadImage("loadingScreen.png");
    drives = 0;
    faktor = 19;
    maxHits = 6;
    bestScore = 0;
    loading = true;
    startTime = 0;
    menu = new Menu();
    ex = new Explosion [4];
    street = new Street();
    for (int i = 0; i < ex.length; i++)
    {
      ex[i] = new Explosion();
    }
    // Every line read overwrites bestScore, so the last line of the file wins.
    BufferedReader reader = createReader("score.txt");
    String line = "";
    try
    {
      while ((line = reader.readLine()) != null)
      {
        bestScore = parseInt(line);
      }
      reader.close();
    } 
    catch (IOException e)
    {
      e.printStackTrace();
    }

    // Must follow the construction of street, because startDrive reads street.getX and sets the
    // street's speed.
    startDrive();
  }

  //setup and reset variables for start a new drive
  public void startDrive()
  {
    drive = false;
    collision = false;
    pause = false;
    hitCounter = 0;
    score = 0;
    scoreSpeed = 1;
    drives++;
    // random(3, 8) truncated gives a whole number from 3 to 7, shown on the end screen.
    kills = parseInt(random(3, 8));
    me = new Me();
    car = new Casual[7];
    street.setSpeed(400.0F);
    for (int i = 0; i < car.length; i++)
    {
      // Cars sit in columns 1.5 car widths apart; with street.getX() = 85.67 and w = 21, car 0 is
      // at x 106.67 and car 6 at 295.67.
      car[i] = new Casual(street.getX() + me.getWidth()+me.getWidth()*1.5F*i);
    }
  }

  //collision between two cars
  public void crash(int hitCar)
  {
    // The best score is written out first, on every call.
    score();
    collision = true;
    // hitCar is -1 when the player leaves the screen edge off road, so there is no car to mark.
    if (hitCar >= 0)
    {
      // hitCounter only grows the first time a given car is hit, so repeated contacts with it add
      // no explosion slots.
      if (!car[hitCar].isHit()){
        hitCounter++;
      }
      car[hitCar].hit();
    }
    street.setSpeed(0.0F);
    for (int i = 0; i < car.length; i++)
    {
      if (!car[i].isHit())
      {
        // Cars that were not hit get a negative speed and drive back up the screen.
        car[i].reverseCar();
      }

      if (hitCar >= 0)
      {
        // When the player steers left, the covered span runs from topLeftX to bottomRightX+5;
        // otherwise it runs from bottomLeftX-5 to topRightX. Every car column overlapping that
        // span is marked to die, which stops it from respawning.
        if (me.getRotation() < 0.0)
        {
          if (car[i].getX()+me.getWidth() > me.topLeftX() && car[i].getX() <= me.bottomRightX()+5)
          {
            car[i].die();
          }
        } 
        else 
        {
          if (car[i].getX()+me.getWidth() >= me.bottomLeftX() -5 && car[i].getX() <= me.topRightX() )
          {
            car[i].die();
          }
        }
      }
    }
    println("Your Score: " + score);
  }

  //calculation for collision detection
  public void lineCheck(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int i)
  {
    if (!car[i].isHit()) {
      // uA and uB are the positions of the crossing point along each segment. Both lie in 0..1
      // only when the segments cross. Parallel segments divide by zero and give Infinity or NaN,
      // which fail the range test.
      float uA = ((x4-x3)*(y1-y3) - (y4-y3)*(x1-x3)) / ((y4-y3)*(x2-x1) - (x4-x3)*(y2-y1));
      float uB = ((x2-x1)*(y1-y3) - (y2-y1)*(x1-x3)) / ((y4-y3)*(x2-x1) - (x4-x3)*(y2-y1));
      if (uA >= 0 && uA <= 1 && uB >= 0 && uB <= 1)
      {
        // On the first crash with hitCounter 0: ex[0] goes on the car, ex[1] on the player,
        // hitCounter becomes 1, and crash raises it to 2.
        ex[hitCounter].set(car[i].getX(), car[i].getY());
        if (!collision)
        {
          ex[hitCounter+1].set(me.getX(), me.getY());
          hitCounter++;
        }
        crash(i);
      }
    }
  }

  //update every game object in this method
  public void draw()
  {
    //start screen
    if (!loading)
    {
      //game
      if (!pause)
      {
        street.create();
        me.create();
        for (int i = 0; i < car.length; i++)
        {
          car[i].create();
        }
        for (int i = 0; i < hitCounter; i++)
        {
          ex[i].create();
        }
        menu.create();

        // Steering, road and border checks stop once a crash has happened.
        if (!collision)
        {
          me.checkPoints();
          me.check();

          //check if the player is on the road
          if (me.getX() < car[0].getX() || me.getX() > car[car.length-1].getX())
          {
            onRoad = false;
          } else
          {
            onRoad = true;
          }

          //check if the player is within the street borders
          if (me.getX() - (me.getWidth()/2) < street.getX() || me.getX() + (me.getWidth()/2) > width - ((width - (width / 1.5F))/2))
          {
            onStreet = false;
          } else
          {
            onStreet = true;
          }

          // Touching a screen edge while off road counts as a crash without a car, and the
          // explosion is placed on the player.
          if (!onRoad && (me.topLeftX() <= 0 || me.topRightX() >= width))
          {
            crash(-1);
            ex[hitCounter].set(me.getX(), me.getY());
            hitCounter++;
          }
        }

        //lines and vectors (points on the car image sizes)
        //For loops for collision detection if the player drives into another car
        if (hitCounter < maxHits)
        {
          for (int i = 0; i < car.length; i++)
          {
            car[i].checkPoints();

            // Only cars whose centre lies within two player widths (42 pixels) get the nine
            // segment tests below.
            if (dist(me.getX(), me.getY(), car[i].getX(), car[i].getY()) < me.getWidth()*2.0F)
            {
              // Each call pairs one edge of the player (front or a side) with one edge of the car
              // (rear, front or a side).
              lineCheck(me.topLeftX(), me.topLeftY(), me.topRightX(), me.topRightY(), car[i].bottomLeftX(), car[i].bottomLeftY(), car[i].bottomRightX(), car[i].bottomRightY(), i);
              lineCheck(me.topLeftX(), me.topLeftY(), me.topRightX(), me.topRightY(), car[i].bottomLeftX(), car[i].bottomLeftY(), car[i].topLeftX(), car[i].topLeftY(), i);
              lineCheck(me.topLeftX(), me.topLeftY(), me.topRightX(), me.topRightY(), car[i].bottomRightX(), car[i].bottomRightY(), car[i].topRightX(), car[i].topRightY(), i);
              lineCheck(me.topLeftX(), me.topLeftY(), me.bottomLeftX(), me.bottomLeftY(), car[i].topLeftX(), car[i].topLeftY(), car[i].topRightX(), car[i].topRightY(), i);
              lineCheck(me.topRightX(), me.topRightY(), me.bottomRightX(), me.bottomRightY(), car[i].topLeftX(), car[i].topLeftY(), car[i].topRightX(), car[i].topRightY(), i);
              lineCheck(me.topLeftX(), me.topLeftY(), me.bottomLeftX(), me.bottomLeftY(), car[i].bottomRightX(), car[i].bottomRightY(), car[i].topRightX(), car[i].topRightY(), i);
              lineCheck(me.topLeftX(), me.topLeftY(), me.bottomLeftX(), me.bottomLeftY(), car[i].bottomLeftX(), car[i].bottomLeftY(), car[i].topLeftX(), car[i].topLeftY(), i);
              lineCheck(me.topRightX(), me.topRightY(), me.bottomRightX(), me.bottomRightY(), car[i].bottomRightX(), car[i].bottomRightY(), car[i].topRightX(), car[i].topRightY(), i);
              lineCheck(me.topRightX(), me.topRightY(), me.bottomRightX(), me.bottomRightY(), car[i].bottomLeftX(), car[i].bottomLeftY(), car[i].topLeftX(), car[i].topLeftY(), i);
            }
          }
        }

        // Runs during a crash too, so the reversed cars keep moving.
        for (int i = 0; i < car.length; i++)
        {
          car[i].check();
        }
      } else {
        menu.pause();
      }
    } else
    {
      background(255);
      image(loadingScreen, 0, 0, width, height);
      startTime++;
      // At Processing's default 60 frames per second this is about three seconds.
      if (startTime > 180)
      {
        loading = false;
      }
    }
  }

  //point-system and highscore
  public void score()
  {
    bestScore = (score > bestScore) ? score : bestScore;

    File f;
    try
    {
      f = new File(dataPath("score.txt"));
      // Appending is off, so the file is rewritten with a single line each time.
      PrintWriter out = new PrintWriter( new BufferedWriter(new FileWriter(f, false)));
      out.println(bestScore + "");
      out.close();
    } 
    catch (IOException e)
    {
      println("Oh no!");
    }
  }

  //Keyboard input for driving, pausing and restarting a drive
  public void keyPressed()
  {
    if (key == 'd' || keyCode == RIGHT)
    {
      me.turnRight(true);
    }

    if (key == 'a' || keyCode == LEFT)
    {
      me.turnLeft(true);
    }

    // keyCode 32 is Space, and a restart is accepted only after a crash.
    if (keyCode == 32 && collision)
    {
      startDrive();
    }

    if (key == 'p' || key == 'P')
    {
      // While paused, draw updates nothing and only shows the PAUSED bar.
      pause = !pause;
    }
  }

  public void keyReleased()
  {
    if (key == 'd' || keyCode == RIGHT)
    {
      me.turnRight(false);
    }

    if (key == 'a' || keyCode == LEFT)
    {
      me.turnLeft(false);
    }
  }

  //object-class Menu
  public class Menu
  {
    //variables
    public PFont font;
    public int font_size;
    /**
     * pause shares its centre with endBar; lastBar near the top shows the best score.
     */
    public Bar bar, endBar, endBarr, lastBar, killBar, pause;

    //constructor
    public Menu()
    {
      font_size = 45;
      // textFont makes this font current for every later text call in the sketch.
      font = createFont("air.ttf", font_size);
      textFont(font);
      bar = new Bar(width/2, 40, 100, 50);
      endBar = new Bar(width/2, height/2, width, 50);
      endBarr = new Bar(width/2, height/2+50, width, 50);
      lastBar = new Bar(width/2, 100, 300, 50);
      killBar = new Bar(width/2, height/2+120, width, 50);
      pause = new Bar(width/2, height/2, width, 50);
    }

    //draw every gui object
    public void create()
    {
      // The size is set before each bar because Bar.create centres the text with textWidth, which
      // depends on the current size.
      textSize(45);
      bar.create(score+"");

      if (collision)
      {
        endBar.create("You Died");
        textSize(25);
        endBarr.create("Press Space");
        textSize(32);
        killBar.create("You killed " + kills + " good people");
        if (bestScore > 0)
        {
          textSize(35);
          lastBar.create("Best Score " + bestScore);
        }
      }
    }

    public void pause()
    {
      textSize(45);
      pause.create("PAUSED");
    }

    //object-class Bar
    public class Bar
    {
      //variables 
      private float x, y, w, h;
      private int c;
      private String text;

      //constructor
      public Bar(float nx, float ny, float nw, float nh)
      {
        x = nx;
        y = ny;
        c = 0xFFFFFCFC;
        w = nw;
        h = nh;
      }

      //draw a background rectangle with a text
      public void create(String nt)
      {
        text = nt;
        fill(c);
        noStroke();
        rect(x, y, w, h);
        fill(0);
        // The text is centred horizontally, and its baseline sits h/3 below the bar's centre,
        // which is 16.67 pixels for h = 50.
        text(text, x-(textWidth(text)/2), y+(h/3));
      }
    }
  }

  //object-class Street
  public class Street
  {
    //variables
    private float x;
    private float y1;
    private float y2;
    private float streetWidth;
    private float speed;
    private PImage streetSprite;
    private PImage grassStripe;

    //constructor
    public Street()
    {
      streetWidth = width/1.5F;
      x = width/2;
      y1 = 0;
      // Two copies of the background are stacked, one screen height apart, so the scrolling leaves
      // no gap.
      y2 = -height;

      grassStripe = loadImage("grass.png");
      grassStripe.resize(width, height);
      streetSprite = loadImage("street.png");
      // The sprite is 20 pixels wider than the street, so 286 against 266.67.
      streetSprite.resize((int)streetWidth+20, height);
      speed = 400.0F;
    }

    public void create()
    {
      // CENTER is restored for the bars drawn afterwards.
      rectMode(CORNER);
      image(grassStripe, 0, y1);
      image(grassStripe, 0, y2);
      image(streetSprite, x-(streetSprite.width/2), y1);
      image(streetSprite, x-(streetSprite.width/2), y2);
      move();
      rectMode(CENTER);
    }

    //moved the street in dependence of the onStreet variable
    private void move()
    {
      if (!collision) 
      {
        if (onStreet)
        {
          speed = 400.0F;
        } else
        {
          speed = 300.0F;
        }
      }

      // Speed becomes pixels per frame truncated to an int: at 60 fps, 400/30 gives 13 and 300/30
      // gives 10. At speed 0 the street is still.
      y1 += parseInt(speed/(frameRate/2));
      y2 += parseInt(speed/(frameRate/2));

      // A tile that passes the bottom is moved one height above the other tile, so the two stay
      // joined.
      if (y1 >= height)
      {
        y1 = y2-height;
      }
      if (y2 >= height)
      {
        y2 = y1-height;
      }
    }

    public float getX()
    {
      // The left edge of the street plus the faktor inset: 200 − 133.33 + 19 = 85.67.
      return x - streetWidth/2 + faktor;
    }

    public float getWidth()
    {
      return streetWidth;
    }

    public void setSpeed(float ns)
    {
      speed = ns;
    }
  }

  //object-class Explosion
  public class Explosion
  {
    //variables
    private float x, y;
    private int f;
    private PImage explosion[] = new PImage[16];
    private boolean set = false;

    //constructor
    public Explosion()
    {
      explosion[0] = loadImage("explosion/explosion-0.png");
      explosion[1] = loadImage("explosion/explosion-1.png");
      explosion[2] = loadImage("explosion/explosion-2.png");
      explosion[3] = loadImage("explosion/explosion-3.png");
      explosion[4] = loadImage("explosion/explosion-4.png");
      explosion[5] = loadImage("explosion/explosion-5.png");
      explosion[6] = loadImage("explosion/explosion-6.png");
      explosion[7] = loadImage("explosion/explosion-7.png");
      explosion[8] = loadImage("explosion/explosion-8.png");
      explosion[9] = loadImage("explosion/explosion-9.png");
      explosion[10] = loadImage("explosion/explosion-10.png");
      explosion[11] = loadImage("explosion/explosion-11.png");
      explosion[12] = loadImage("explosion/explosion-12.png");
      explosion[13] = loadImage("explosion/explosion-13.png");
      explosion[14] = loadImage("explosion/explosion-14.png");
      explosion[15] = loadImage("explosion/explosion-15.png");
      // f is the frame the current loop started on; frameCount-f picks the image.
      f = frameCount;
    }

    //draw the animation
    public void create()
    {
      if (set)
      {
        // The index stays 0..15, so the animation loops every 16 frames while set.
        if (frameCount-f > 15)
        {
          f = frameCount;
        }
        // The 80×140 image is centred horizontally on x and extends mostly above y.
        image(explosion[frameCount-f], x-40, y-120, 80, 140);
      }
    }

    //set coordinates of the explosion to a colliding object
    public void set(float sx, float sy)
    {
      x = sx;
      y = sy;
      set = true;
    }
  }

  public class Me extends Car
  {
    private boolean left, right;

    public Me()
    {
      // The player starts at x 200 and y 583 (350 + 233). scoreSpeed is 1 here because startDrive
      // resets it before creating Me.
      super(width/2, height/2 + (height/3), faktor * 10);
    }

    public void create()
    {
      // Translates to the car, rotates, draws, and then resetMatrix clears the transform for later
      // drawings.
      translate(x, y);
      rotate(rotation);
      createLights();
      image(sprite, -(sprite.width/2), -(sprite.height/2));
      resetMatrix();
    }

    public void check()
    {
      // Rotation steps by PI/38 ≈ 0.083 per frame and stops growing once it reaches ±1 radian.
      if (right && rotation < 1.0)
      {
        rotation += rotationAdd;
      }
      if (left && rotation > -1.0)
      {
        rotation -= rotationAdd;
      }

      // At rotation 1 and 60 fps the car slides 190/30 ≈ 6.3 pixels per frame sideways.
      x += (speed * rotation)/(frameRate/2); //driveToOtherSide
    }

    public void turnRight(boolean r)
    {
      right = r;
    }

    public void turnLeft(boolean l)
    {
      left = l;
    }

    public float getWidth()
    {
      return w;
    }

    public float getRotation()
    {
      return rotation;
    }
  }

  public abstract class Car
  {
    //variables
    protected float xTR, yTR, xTL, yTL, xBR, yBR, xBL, yBL;
    protected float rotation, rotationAdd, x, y, w, h, speed;
    public PVector vTR, vTL, vBR, vBL;
    protected PImage sprite;

    //constructor
    public Car(float xx, float yy, float s)
    {
      setCar(xx, yy, s);
    }

    //set values to new car
    public void setCar(float xx, float yy, float s)
    {
      x = xx;
      y = yy;
      w = width/faktor;
      // With w = 21, h = 52.5.
      h = w * 2.5F;

      speed = s*scoreSpeed; 
      rotation = 0;
      rotationAdd = PI/(faktor*2);

      // The 0.1 nudge pulls the top corners inward and pushes the bottom corners outward. The
      // corner box runs from −24.5 to 26.25 in y.
      float f = 0.1F;
      xTL = -(w/2)+f;
      yTL = -w-(w/6)+f;
      xTR = w/2-f;
      yTR = -w-(w/6)+f;
      xBR = w/2+f;
      yBR = w+(w/4)-f;
      xBL = -(w/2)-f;
      yBL = w+(w/4)-f;

      selectSprite();
    }

    //choose a random sprite for car
    protected void selectSprite()
    {
      String[] sprites = new String[]{"red_car", "blue_car", "green_car"};
      // The cast of random(0, 3) gives 0 to 2, and a sprite is loaded again on every respawn.
      sprite = loadImage(sprites[(int)random(0, sprites.length)] + ".png");
      sprite.resize((int)w, (int)h);
    }

    //abstract method
    public abstract void create();

    //draw lights
    protected void createLights()
    {
      fill(254, 255, 59, 20);
      noStroke();
      // A translucent yellow ellipse is centred on the car's front in local coordinates, drawn
      // before the sprite.
      ellipse(0, 0 - h/2, w*2, w*3);
    }

    //create the four points of a car for the collision detection
    public void checkPoints()
    {
      // Rotates each corner offset by the car's rotation: x' = x·cos − y·sin, y' = x·sin +
      // y·cos.
      vTL = new PVector( xTL*cos(rotation)-yTL*sin(rotation), yTL*cos(rotation)-xTL*sin(-rotation));
      vTR = new PVector( xTR*cos(rotation)-yTR*sin(rotation), yTR*cos(rotation)-xTR*sin(-rotation));
      vBL = new PVector( xBL*cos(rotation)-yBL*sin(rotation), yBL*cos(rotation)-xBL*sin(-rotation));
      vBR = new PVector( xBR*cos(rotation)-yBR*sin(rotation), yBR*cos(rotation)-xBR*sin(-rotation));
    }

    //getters
    public float getX()
    {
      return x;
    }

    public float getY()
    {
      return y;
    }

    /**
     * The corner getters need checkPoints to have run at least once; each adds a rotated offset to
     * the current centre.
     */
    public float topLeftX()
    {
      return vTL.x + x;
    }

    public float topRightX()
    {
      return vTR.x + x;
    }

    public float bottomLeftX()
    {
      return vBL.x + x;
    }

    public float bottomRightX()
    {
      return vBR.x + x;
    }

    public float topLeftY()
    {
      return vTL.y + y;
    }

    public float topRightY()
    {
      return vTR.y + y;
    }

    public float bottomLeftY()
    {
      return vBL.y + y;
    }

    public float bottomRightY()
    {
      return vBR.y + y;
    }
  }

  //class of every cars except the player's car 
  public class Casual extends Car
  {
    //variables
    private boolean hit, die, overtook;

    //constructor
    public Casual(float xx)
    {
      // Spawns above the screen, between y −350 and −100, at an integer speed from 40 to 159.
      super(xx, random(-height/2, -100), (int)random(40, 160));
      hit = false;
      overtook = false;
      die = false;
    }

    public void create()
    {
      translate(x, y);
      createLights();
      image(sprite, -(sprite.width/2), -(sprite.height/2));
      resetMatrix();
    }

    public void check()
    {
      if (!hit)
      {
        // A local copy is used so the slowdown lasts only this frame: off road, 120 becomes 120 −
        // 30 = 90.
        float speed_ = speed;

        if (!onRoad && !collision)
        {
          speed_ -= parseInt(speed/4);
        }

        y += speed_ / (frameRate/2);

        if (!collision)
        {
          if (y-h/2 >= height+20)
          {
            // A car that leaves the bottom respawns in the same column with a new height, speed
            // and sprite.
            setCar(x, getNewY(), getNewSpeed());
            overtook = false;
          }

          // A point is scored once per pass, when the car reaches the player's y while the player
          // is on the road; at score 100 scoreSpeed becomes 2.
          if (y+w > me.getY() && onRoad && !overtook)
          {
            score ++;
            scoreSpeed = score/100+1;
            overtook = true;
          }
        } 
        else if (collision && !die)
        {
          // After a crash, a car that leaves the top reappears below the screen with a negative
          // speed of double size, so it keeps climbing. Cars marked to die are left off-screen
          // instead.
          if (y + h/2 <= 0)
          {
            setCar(x, - getNewY() + height, -getNewSpeed() * 2);
          }
        }
      }
    }

    public void hit()
    {
      hit = true;
    }

    public void die()
    {
      die = true;
    }

    public boolean isHit()
    {
      return hit;
    }

    public void reverseCar()
    {
      // The value is negative, from −280 to −379, so check moves the car upward.
      speed = -(int)random(280, 380);
    }

    public float getNewY()
    {
      return random(-height/2, -h);
    }

    //random speed for a respawned car
    public int getNewSpeed()
    {
      return (int)random(40, 160);
    }
  }

  public void settings()
  {  
    // Sets the 400×700 window that every width- and height-based layout above assumes.
    size(400, 700);
  }

  static public void main(String[] passedArgs) {
    // Launches the sketch by its class name and appends any command-line arguments.
    String[] appletArgs = new String[] { "drive2" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
