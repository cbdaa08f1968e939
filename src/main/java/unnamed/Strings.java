/*
 * Runs the game's screens as one state machine keyed by the byte screenState. updateGame reacts to
 * input for the current state and paintScreen draws it, while changeScreen switches states and
 * remembers the previous state and menu. Startup reads descriptor properties, then shows the logos
 * and a splash, and builds texts, menus and GUI sprites step by step in updateLoading before play
 * moves to state 12. Everything lives in static fields shared with Input, Display, GameScreen and
 * Rewards, and a worker thread started in state 16 writes some of them too. save and load write
 * and read the persistent part in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

/**
 * Holds only static members; no instance is created in this code, and every screen, menu and flag
 * is reached through the class.
 */
public final class Strings {

  /* network */
  public static String serverUrl = "http://ratings.example:8080/ratings";

  /* unlocking flags */
  public static boolean started = false;
  /**
   * Set by unlockFullVersion and persisted; picks texts[0] or texts[1] as the first main-menu
   * entry and lets state 5 skip straight into the game.
   */
  public static boolean purchased = false;
  public static boolean linkPending = false;
  public static boolean extendedMode = false;
  /**
   * Once true, updateLoading no longer checks the expiry, and the flag is saved with the other
   * settings.
   */
  public static boolean timeExpired = false;
  public static boolean inputEnabled = true;
  public static boolean musicOn = true;

  /**
   * -1 means no expiry is tracked; updateLoading sets it to 0 once the current time has passed it.
   */
  public static long expireTime = -1;
  /**
   * Wall-clock time of the last expiry check. A value later than the current clock also marks the
   * time as expired, and save and load replace 0 with the current time.
   */
  public static long lastCheckTime = 0;
  /**
   * Descriptor key whose non-empty value becomes ResourcePaths.linkUrl; the two keys below fill
   * numberUrl and gamesValue the same way.
   */
  public static String linkPropKey = "WAP-Link";
  public static String numberPropKey = "WAP-Number-Sample";
  public static String gamesPropKey = "WAP-Games";

  /* essentials */
  public static Image logoImage = null;
  /**
   * Suffix of the next "logo<n>" image to load in state 2; it grows until loadOptional returns
   * null.
   */
  public static int logoIndex = 0;
  /**
   * Time the current logo appeared; each logo stays for 2500 ms.
   */
  public static long logoShownAt = 0;
  /**
   * Created anew on each entry to state 3, then updated in state 12 and painted there.
   */
  private static GameScreen gameScreen = null;
  /**
   * Several paint cases draw only while this is set and clear it afterwards, so any change that
   * must appear on screen has to set it.
   */
  public static boolean repaintNeeded = true;
  public static Advert advert = null;

  /**
   * Not read or written anywhere in this class.
   */
  public static boolean suspended = false;
  public static String versionString = "0.0.1";

  /**
   * 13 is a terminal error screen: changeScreen refuses to leave it, and only key 0 exits from it.
   */
  public static byte screenState = (byte) 0;
  /**
   * Written by changeScreen. States 14, 15 and 110 return here together with backMenu.
   */
  public static byte previousState;

  /**
   * Placed after the amount when currencyBack is set and before it otherwise; readAppProperties
   * adds a leading space only in the first case.
   */
  public static String currencyLabel = " cr";
  public static boolean currencyBack = true;
  /**
   * Percentage applied by formatPrice: 100 shows a value unchanged with two decimals, and 5 turns
   * 3 into 0.15.
   */
  public static int ingameMultiplier = 100;
  /**
   * Coins granted for upgrade rows 0 to 2, indexed by upgradeMenu.focusIndex; updateLoading may
   * replace each entry from the descriptor.
   */
  public static short[] prizeValues = new short[] { 300, 200, 100 };

  /* extra labels */
  public static Label messagePopup = null;

  /* rewards management */
  public static Menu upgradeMenu = null;
  /**
   * Index of the extra upgrade row that opens name entry instead of a reward; fixed at 3 during
   * loading.
   */
  public static short rewardCancelIndex = -1;
  /**
   * Currency balance, persisted as a short. Rewards add to it and purchases in states 111 and 112
   * subtract 64 or 89.
   */
  public static short coins = 0;
  public static byte difficulty = 0;
  /**
   * Focused upgrade row at the time of choosing, used by the worker thread to look up prizeValues.
   */
  public static byte selectedReward = 0;
  /**
   * True while a chosen reward waits for confirmation. It is cleared when name entry is submitted,
   * and on return to state 14 it routes through resumeSavedState.
   */
  public static boolean rewardPending = false;
  /**
   * Scrollable body text for states 111 and 112; it is wrapped lazily on first paint when
   * lineCount is not positive.
   */
  public static Label dialogBox = null;
  
  /**
   * Top y of the insufficient-coins popup, computed by showRewardPopup.
   */
  public static int popupY = 0;
  
  /**
   * State to return to after the reward flow; -1 means none is stored. It is saved together with
   * savedMenu.
   */
  public static byte savedState = (byte) -1;
  public static Menu savedMenu = null;
  /**
   * Three name slots filled in order up to recordCount. Duplicates are refused, and only the first
   * recordCount entries are saved.
   */
  public static final String[] recordNames = new String[] { "", "", ""};
  public static short recordCount = 0;
  /**
   * Set when the name-entry row was chosen from the upgrade menu. It becomes rewardPending after a
   * record is stored and decides where state 14 returns.
   */
  public static boolean rewardWon = false;
  
  /**
   * Set by the second bonus-menu item so that select in state 15 opens the bonus link.
   */
  public static boolean bonusPending = false;
 
  /**
   * Message drawn in states 14 and 16; its wrapped block is computed only while blockWidth is 0.
   */
  public static Label statusText = null;
  
  /**
   * Initial text of nameField; the worker thread puts it back into the field after a record is
   * stored.
   */
  public static String nameInput = "";
  public static TextPanel nameField = null;

  /**
   * y of the texts[30] prompt above the name field, set by layoutRewardMenu.
   */
  private static int popupTopY = 0;
  /**
   * y of the name field's label line; the field itself is drawn one lineHeight lower.
   */
  private static int fieldY = 0;
  /**
   * Left x that centres the name field horizontally, set in loading step 70.
   */
  private static int fieldX = 0;
  public static int tickCount = 0;

  /**
   * Loading-bar geometry, reassigned on every paint of state 7.
   */
  public static short barX;
  public static short barY;
  public static short barHeight;
  public static Label headerText = null;
  public static Label choiceText = null;
  /**
   * Frame insets derived from the GUI skin in loading step 70; all wrapping widths and text
   * positions depend on them.
   */
  public static short sideMargin;
  public static short topMargin;
  public static short bottomMargin;

  /* different menus */
  private static Menu currentMenu = null;
  /**
   * Menu that was current before the last changeScreen, used with previousState to go back.
   */
  public static Menu backMenu = null;
  public static Menu languageMenu = null;
  public static Menu mainMenu = null;
  private static Menu exitMenu = null;
  private static Menu settingsMenu = null;
  private static Menu startMenu = null;
  public static Menu bonusMenu = null;

  /* menus elements */
  public static Label[] texts = null;
  /**
   * Key-hint prefixes drawn before the soft keys; created only when Display.keyHints is set.
   */
  public static Label starPrefix = null;
  public static Label hashPrefix = null;

  /* environment images */
  public static Sprite guiSkin = null;
  /**
   * Passed unchanged with guiLayouts to the Sprite constructor that builds guiSkin.
   */
  public static short[][] guiRows = null;
  public static short[][][] guiLayouts = null;
  public static Image bgImage = null;
  public static Image logoBanner = null;
  public static Sprite splashGrid = null;
  public static Sprite splashSprite = null;
  /**
   * Splash character position in hundredths of a pixel, so integer steps keep sub-pixel precision.
   */
  public static int splashX = 0;
  public static int splashY = 0;
  /**
   * Horizontal speed, with 0 meaning parked. Negative values move left and positive values move
   * right, and x changes by elapsed ms times velocity / 4 hundredths per update.
   */
  public static int splashVelocity = 0;
  /**
   * In phases 1 and 3, true on the way into the centre and false on the way out, which picks the
   * vertical formula.
   */
  public static boolean splashLeftSide = true;
  public static long splashTime = 0;
  public static short splashHeight = 0;
  /**
   * 0 idles the hero and waits; 1, 2 and 3 are the three fly-in variants chosen at random.
   */
  public static byte splashPhase = 0;
  public static Rewards intro = null;
  /**
   * Set when state 16 has been painted, so the worker thread starts only after the waiting message
   * is on screen.
   */
  public static boolean drawnReady = false;
  /**
   * Set by state 108 and cleared when state 16 starts its thread, so that only one thread is
   * started per request.
   */
  public static boolean threadBusy = false;
  /**
   * Progress of updateLoading: 0, 20, 40, 60 and 70 are steps, and 100 means everything is built.
   */
  public static int loadStep = 0;
  /**
   * Time of the last menu move. Up and down repeat at most every 300 ms, and it is reset to 0 when
   * neither is held.
   */
  private static long lastInputTime;
  public static byte softKeyMarginX = 2;
  public static byte softKeyMarginY = 2;

  /**
   * application properties method
   */
  public static void readAppProperties() {
    String buffer = null;

    // A missing or empty version shows as "?.?.?" in the about text that loading step 40 builds.
    if (((buffer = ((MIDlet) Midlet.midlet)
        .getAppProperty("MIDlet-Version")) != null)
        && !buffer.equals(""))
      Strings.versionString = buffer;
    else
      Strings.versionString = "?.?.?";

    /* generalised properties reader */
    if (((buffer = ((MIDlet) Midlet.midlet).getAppProperty(Strings.linkPropKey)) != null)
        && !buffer.equals("")) {
      // Each of these three keys overrides its ResourcePaths value only when non-empty, so
      // defaults elsewhere stay otherwise.
      ResourcePaths.linkUrl = buffer;
    }

    if (((buffer = ((MIDlet) Midlet.midlet).getAppProperty(Strings.numberPropKey)) != null)
        && !buffer.equals("")) {
      ResourcePaths.numberUrl = buffer;
    }

    if (((buffer = ((MIDlet) Midlet.midlet).getAppProperty(Strings.gamesPropKey)) != null)
        && !buffer.equals("")) {
      ResourcePaths.gamesValue = buffer;
    }

    /* custom properties reader */
    if (((buffer = ((MIDlet) Midlet.midlet).getAppProperty("Ingame-Multiplying")) != null)
        && !buffer.equals("")) {
      try {
        // A non-numeric value throws and is swallowed, keeping the default of 100.
        Strings.ingameMultiplier = Integer.parseInt(buffer);
      } catch (Exception e) {
      }
    }
    if (((buffer = ((MIDlet) Midlet.midlet).getAppProperty("Ingame-BackCurrency")) != null)
        && !buffer.equals("")) {
      // Only the exact string "1" puts the currency after the amount; any other non-empty value
      // puts it before.
      Strings.currencyBack = buffer.equals("1");
    }
    if (((buffer = ((MIDlet) Midlet.midlet).getAppProperty("Ingame-Currency")) != null)
        && !buffer.equals("")) {
      // Must run after the currencyBack line: with a trailing currency a space separates it from
      // the number, e.g. "cr" becomes " cr".
      Strings.currencyLabel = (Strings.currencyBack ? " " : "") + buffer;
    }
    // State 1 paints one black frame and moves to state 2, where logos start; started marks that
    // this setup has run.
    advert = new Advert();
    changeScreen((byte) 1, null);
    started = true;
  }

  /**
   * Performs one loading step per call and returns a progress percentage for the bar painted by
   * state 7. Steps 0, 40, 60 and 70 each return the next step number, step 20 returns interpolated
   * progress while images load, and 100 means finished.
   */
  private static int updateLoading() {
    switch (loadStep) {
    case 0:
      Screen.load();

      // Runs only while an expiry is set and not yet hit. A clock that went back before the last
      // check also counts as expired.
      if (!timeExpired && (expireTime != -1)) {
        long currTime = System.currentTimeMillis();
        if (lastCheckTime > currTime)
          timeExpired = true;
        if (expireTime < currTime) {
          timeExpired = true;
          expireTime = 0;
        }
        lastCheckTime = System.currentTimeMillis();
      }

      // Moves straight to step 20; the returned value 20 gives the bar its first visible progress.
      Screen.refresh(false);
      loadStep = 20;
      break;
    case 20:
      // loadAll is called on every frame until it reports 100; the alternate or primary list is
      // chosen by Display.altTexts.
      int stateCode = ImageLoader.loadAll(Display.altTexts ? ResourcePaths.textsAlt : ResourcePaths.textsPrimary, false);
      if (stateCode == 100) {
        loadStep = 40;
      } else {
        // Maps images loaded so far into the 20–40 band, e.g. 3 of 6 loaded gives 20 + 60 / 6 =
        // 30.
        return 20 + (ImageLoader.loadedCount * 20) / (Display
          .altTexts ? ResourcePaths.textsAlt.length
          : ResourcePaths.textsPrimary.length);
      }
      break;
    case 40:
      String buffer = null;
      short constant = (short) 0;
      /* prize values come xor-masked from the descriptor */
      if ((((buffer = ((MIDlet) Midlet.midlet)
          .getAppProperty("Provider-Class")) != null)
          && (constant = (short) (Short.parseShort(buffer) ^ 23199)) < 1000)) {
        Strings.prizeValues[0] = constant;
      }

      if ((((buffer = ((MIDlet) Midlet.midlet)
          .getAppProperty("Provider-Class2")) != null)
          && (constant = (short) (Short.parseShort(buffer) ^ 23199)) < 1000)) {
        Strings.prizeValues[1] = constant;
      }

      if ((((buffer = ((MIDlet) Midlet.midlet)
          .getAppProperty("Provider-Class3")) != null)
          && (constant = (short) (Short.parseShort(buffer) ^ 23199)) < 1000)) {
        Strings.prizeValues[2] = constant;
      }
      
      // Texts come from "/res/texts_<language code>.bin". If that fails the language is reset to
      // -1 and texts stays unset.
      String fontPostfix = "_" + Display.languageCode() + ".bin";
      if(!Strings.loadTextures("texts" + fontPostfix)) {
        ImageLoader.log("No lang: " + Display.languageCode());
        Display.language = (byte)-1;
      } else {
        // Appends the version and texts[38] to texts[37], and the sample number to texts[30], once
        // per load.
        Strings.texts[37]
            .append(new Label(Strings.versionString + " ^"));
        Strings.texts[37].append(Strings.texts[38]);
        Strings.texts[30].append(new Label(" "
            + ResourcePaths.numberUrl));
      }
      
      if(Display.keyHints) {
        starPrefix = new Label("*:");
        hashPrefix = new Label("#:");
      }
      
      loadStep = 60;
      break;
    case 60:

      // Later steps use Rewards.labels, so Rewards.init has to run before step 70 builds the
      // upgrade menu.
      Screen.init();
      Rewards.init();

      Strings.intro = new Rewards();
      loadStep = 70;
      break;
    case 70:
      // Without a games link (gamesValue "0") texts[24] is left out, giving 7 items instead of 8;
      // state 8 shifts indices to compensate.
      if (ResourcePaths.gamesValue.equals("0") != true) {
        Strings.mainMenu = new Menu(new Label[] {
            Strings.purchased ? Strings.texts[0]
                : Strings.texts[1],
            Strings.texts[109], Strings.texts[2],
            Strings.texts[3], Strings.texts[4],
            Strings.texts[24], Strings.texts[5],
            Strings.texts[6] });
      } else {
        Strings.mainMenu = new Menu(new Label[] {
            Strings.purchased ? Strings.texts[0]
                : Strings.texts[1],
            Strings.texts[109], Strings.texts[2],
            Strings.texts[3], Strings.texts[4],
            Strings.texts[5], Strings.texts[6] });
      }
      Strings.mainMenu.setOffset(-1, -2);
      Strings.mainMenu.focusRow(0);

      Strings.exitMenu = new Menu(new Label[] {
          Strings.texts[9], Strings.texts[10] });
      Strings.exitMenu.setOffset(-1, -2);

      // Six rows: music, sfx, vibration, language, intro and the unlock row. The first five get
      // option lists where option 0 means on.
      Strings.settingsMenu = new Menu(new Label[] {
          Strings.texts[18], Strings.texts[19],
          Strings.texts[23], Strings.texts[25],
          Strings.texts[270], Strings.texts[266] });
      Strings.settingsMenu.setOffset(-1, -2);
      Strings.settingsMenu.setOptions(0, new Label[] {
          Strings.texts[20], Strings.texts[21] });
      Strings.settingsMenu.selectOption(0,
          Display.musicOption ? 0 : 1);
      Strings.settingsMenu.setOptions(1, new Label[] {
          Strings.texts[20], Strings.texts[21] });
      Strings.settingsMenu.selectOption(1, Display.sfxOption ? 0
          : 1);
      Strings.settingsMenu.setOptions(2, new Label[] {
          Strings.texts[20], Strings.texts[21] });
      Strings.settingsMenu.selectOption(2,
          Display.vibrationOption ? 0 : 1);
      // One option per entry in Display.languages, preselected at Display.language.
      Label[] labs = new Label[Display.languages.length];
      for (int i = 0; i < Display.languages.length; i++)
        labs[i] = new Label(Display.languages[i]);
      Strings.settingsMenu.setOptions(3, labs);
      Strings.settingsMenu.selectOption(3, Display.language);
      Strings.settingsMenu.setOptions(4, new Label[] {
          Strings.texts[271], Strings.texts[272] });
      Strings.settingsMenu.selectOption(4, Display.showIntro ? 0 : 1);
      
      Strings.bonusMenu = new Menu(new Label[] {
          Strings.texts[14], Strings.texts[15],
          Strings.texts[16], Strings.texts[17] });
      Strings.bonusMenu.setOffset(-1, -2);

      // The extra name-entry row (texts[110]) exists only while a record slot is free.
      // rewardCancelIndex is still set to 3 when the row is absent.
      if (recordCount < recordNames.length)
        Strings.upgradeMenu = new Menu(new Label[] {
            new Label(Rewards.labels[0]),
            new Label(Rewards.labels[1]),
            new Label(Rewards.labels[2]),
            Strings.texts[110] });
      else
        Strings.upgradeMenu = new Menu(new Label[] {
            new Label(Rewards.labels[0]),
            new Label(Rewards.labels[1]),
            new Label(Rewards.labels[2]) });
      
      Strings.upgradeMenu.setHeader(texts[44]);
      Strings.upgradeMenu.setOffset(-1, -2);
      // Shifts the menu one Label.spacing lower to leave room for the coins line that state 20
      // draws under the title.
      Strings.upgradeMenu.offsetY += Label.spacing;
      Strings.rewardCancelIndex = 3;
      /* a reward labelled "0" cannot be chosen */
      for(int i = 0; i < Rewards.labels.length; i++) {
        // Any row whose label is exactly "0" is disabled and cannot be chosen.
        if((Rewards.labels[i].length() == 1) && (Rewards.labels[i].charAt(0) == '0'))
          Strings.upgradeMenu.setEnabled(i, false);
      }

      Strings.upgradeMenu.focusPrevious();
      Strings.upgradeMenu.focusNext();

      GameScreen.loadSprites();
      Image guiTexture = ImageLoader.loadImage("gui");
      // The GUI skin holds frames 0–16. drawFrame uses 0–4 and 8–10 for the window, and
      // drawSoftKeys uses 5 and 6.
      Strings.guiSkin = new Sprite(guiTexture, Strings.guiRows, Strings.guiLayouts);
      Strings.guiSkin.setSequence(new short[] { 0, 1, 2, 3, 4, 5,
          6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
      guiTexture = ImageLoader.loadImage("medals");
      // Square frames as wide as the image is tall; the same sprite serves as the label icon.
      GameScreen.uiSprite = new Sprite(guiTexture, (short)guiTexture.getHeight(), (short)guiTexture.getHeight());
      Label.icon = GameScreen.uiSprite;

      // Insets from the side border width b and button height h: side = 4 + b, top = 8 + 2b,
      // bottom = 4 + h + 2b. For b = 6 and h = 12 that gives 10, 20 and 28.
      Strings.sideMargin = (short) (4 + Strings.guiSkin
          .frameWidth(3));
      Strings.topMargin = (short) (8 + Strings.guiSkin.frameWidth(3) * 2);
      Strings.bottomMargin = (short) (4 + Strings.guiSkin
          .frameHeight(6) + Strings.guiSkin.frameWidth(3) * 2);
      
      // Field spans the inner frame width minus padding, e.g. 240 − 20 − 8 = 212, centred at x =
      // (240 − 212) / 2 = 14.
      int width = Display.width - sideMargin * 2 - Label.padding * 2;
      Strings.nameInput = "+";
      Strings.nameField = new TextPanel(
        Strings.nameInput, width, -1, true);
      fieldX = (Display.width - width) >> 1;

      loadStep = 100;
      break;
    }

    return loadStep;
  }

  /**
   * Marks the game purchased, hides the advert when sfxOption is set, and starts the game; callers
   * then switch to state 12.
   */
  private static void unlockFullVersion() {
    Strings.purchased = true;
    if (Display.sfxOption)
      advert.hide();
    GameScreen.startGame();
  }

  /**
   * Used when going into an already running game, so that the advert is hidden and GameScreen can
   * check its end event first.
   */
  private static void suspendCanvas() {
    if (Display.sfxOption)
      Strings.advert.hide();
    GameScreen.checkEndEvent();
  }

  /**
   * Every call shifts the current state and menu into previousState and backMenu, so two calls in
   * a row lose the original. Nothing changes while in error state 13.
   */
  public static void changeScreen(byte state, Menu menu) {
    if (screenState == 13)
      return;
    Strings.previousState = Strings.screenState;
    Strings.screenState = state;
    Strings.backMenu = Strings.currentMenu;
    Strings.currentMenu = menu;
    Strings.repaintNeeded = true;
  }

  /**
   * Runs one input step for the current screen. When a menu is active, up and down are handled
   * here and end the call early. A select press is captured into opPerformed and cleared from
   * Input, so state handlers test opPerformed rather than Input.select.
   */
  public static void updateGame() {
    if (screenState == 17) {
      Screen.close();
      return;
    }

    boolean opPerformed = false;
    
    // States without a menu skip this block, so their handlers still see Input.select and
    // Input.cancel directly.
    if (currentMenu != null) {
      if (currentMenu.isBusy())
        Strings.repaintNeeded = true;

      opPerformed = Input.select;
      if (opPerformed == false) {
        if (Input.down) {
          // Holding a direction moves focus once per 300 ms at most. The early return keeps the
          // state handlers from running while the key is held.
          if ((Midlet.time - lastInputTime) > 300) {
            lastInputTime = Midlet.time;
            Strings.currentMenu.focusNext();
            Strings.repaintNeeded = true;
          }
          return;
        } else if (Input.up) {

          if ((Midlet.time - lastInputTime) > 300) {
            lastInputTime = Midlet.time;
            Strings.currentMenu.focusPrevious();
            Strings.repaintNeeded = true;
          }
          return;
        }
      } else {
        Strings.repaintNeeded = true;
        Input.select = false;
      }
      // Reset so the next up or down press after a release acts at once.
      lastInputTime = 0;
    }

    switch (Strings.screenState) {
    // Logo screen: cancel exits the application and select skips the remaining logos.
    case 2:
      if (Input.cancel) {
        Input.cancel = false;
        Midlet.exit();
        return;
      }

      if (Input.select) {
        Input.select = false;
        Strings.changeScreen((byte) 3, null);
        return;
      }
      break;

    case 3: {
      // Asks for a language only when none is stored and there is a choice; with a single language
      // it is fixed to 0 and its font loaded together with the base fonts.
      Strings.gameScreen = new GameScreen();
      if ((Display.language == -1) && (Display.languages.length > 1)) {
        Label.loadFonts(new String[] { "en.fnt", "num.fnt" }, 3);
        Label[] labels = new Label[Display.languages.length];
        for (int i = 0; i < labels.length; i++)
          labels[i] = new Label(Display.languages[i]);
        Strings.languageMenu = new Menu(labels);
        Strings.languageMenu.setOffset(-1, -2);
        Strings.changeScreen((byte) 4,
            Strings.languageMenu);
      } else {
        if(Display.languages.length == 1)
          Display.language = (byte)0;
        Label.loadFonts(new String[] { "en.fnt", "num.fnt", Display.languageCode() + ".fnt" }, 3);
        Strings.changeScreen((byte) 6, null);
      }
      Input.select = false;
      return;
    }

    // The focused row index becomes the language. If its font fails, the language is reset to -1
    // and loading continues anyway.
    case 4:
      if (opPerformed) {
        Display.language = (byte) Strings.languageMenu.focusIndex;
        Screen.refresh(false);
        if (!Label.loadFont(Display.languageCode() + ".fnt")) {
          ImageLoader.log("Font " + Display.languageCode() + ".fnt not inited!");
          Display.language = (byte)-1;
        }
        Strings.changeScreen((byte) 6, null);
        return;
      }
      break;

    // Sound prompt: cancel turns music and sfx off and select turns both on. Both paths skip the
    // main menu and resume the game only when the intro is disabled and the game is purchased.
    case 5:
      if (Input.cancel) {
        Input.cancel = false;
        Display.musicOption = false;
        Display.sfxOption = false;
        settingsMenu.selectOption(0, Display.musicOption ? 0 : 1);
        settingsMenu.selectOption(1, Display.sfxOption ? 0 : 1);
        if (!Display.showIntro && purchased) {
          suspendCanvas();
          changeScreen((byte) 12, null);
          return;
        }
        changeScreen((byte) 8, mainMenu);
        return;
      }
      if (Input.select) {
        Input.select = false;
        Display.musicOption = true;
        Display.sfxOption = true;
        settingsMenu.selectOption(0, Display.musicOption ? 0 : 1);
        settingsMenu.selectOption(1, Display.sfxOption ? 0 : 1);
        advert.show(ResourcePaths.adUrl, Display.adX, Display.adText, Display.adY, Display.adWidth);
        advert.move(0, -1);
        if (!Display.showIntro && purchased) {
          suspendCanvas();
          changeScreen((byte) 12, null);
          return;
        }
        changeScreen((byte) 8, mainMenu);
        return;
      }
      break;

    case 6:
    case 7: {
      // Before loading reaches 100 only cancel (exit) is handled; afterwards the splash animates
      // until a ready press or a pointer tap.
      if (loadStep == 100) {
        updateSplash();
        if(Input.ready || (Input.mode == 2)) {
          // On devices not marked low-memory the splash images are freed before the map is loaded,
          // so both are never held together.
          if(!Display.lowMemory) {
            ImageLoader.release(bgImage);
            bgImage = null;
            
            if (splashGrid != null) {
              if(splashGrid.sequence != null)
                splashGrid.sequence = null;
              splashGrid = null;
              
              if (logoBanner != null) {
                ImageLoader.release(logoBanner);
                logoBanner = null;
              }
            }
            System.gc();
          }
          
          try {
            Image imgSet = ImageLoader.loadOptional("tileset", true);
            // If the map buffer does not fit, the state stays 6 or 7 and the load is retried on
            // the next update.
            GameScreen.camera.load("room.map", imgSet, imgSet, 75, 15);
            GameScreen.camera.x = GameScreen.playerX
                - (GameScreen.camera.width >> 1);
            GameScreen.camera.y = GameScreen.playerY
                - (GameScreen.camera.height >> 1);
            GameScreen.camera.redraw();
          } catch (OutOfMemoryError e) {
            ImageLoader.log("out of memory for map buffer ...");
            return;
          }

          Input.mode = 0;
          Input.reset();
          Strings.changeScreen((byte) 5, null);
          return;
        }
      } else {
        if (Input.cancel) {
          Input.cancel = false;
          Midlet.exit();
          return;
        }
      }

      break;
    }
    case 8: {
      if (opPerformed) {
        Input.reset();
        int index = Strings.mainMenu.focusIndex;
        /* without the games link the menu has one item less */
        if((ResourcePaths.gamesValue.equals("0") == true) && (index >= 5))
          index++;
        switch (index) {
        case 0:
          // The first item either resumes a purchased game or unlocks it. After unlocking, the
          // menu is rebuilt so that its first label switches to texts[0].
          if (Strings.purchased) {
            suspendCanvas();
            changeScreen((byte) 12, null);
            break;
          }
          unlockFullVersion();
          Strings.changeScreen((byte) 12, null);
          if (ResourcePaths.gamesValue.equals("0") != true) {
            Strings.mainMenu = new Menu(new Label[] {
                Strings.purchased ? Strings.texts[0]
                    : Strings.texts[1],
                Strings.texts[109], Strings.texts[2],
                Strings.texts[3], Strings.texts[4],
                Strings.texts[24], Strings.texts[5],
                Strings.texts[6] });
          } else {
            Strings.mainMenu = new Menu(new Label[] {
                Strings.purchased ? Strings.texts[0]
                    : Strings.texts[1],
                Strings.texts[109], Strings.texts[2],
                Strings.texts[3], Strings.texts[4],
                Strings.texts[5], Strings.texts[6] });
          }
          Strings.mainMenu.setOffset(-1, -2);
          Strings.mainMenu.focusRow(0);
          break;
        case 1:
          // Remembered so that cancelling the upgrade menu returns here, and resumeSavedState can
          // replay the selection after a reward.
          Strings.savedState = Strings.screenState;
          Strings.savedMenu = Strings.currentMenu;
          Strings.changeScreen((byte) 20, Strings.upgradeMenu);
          break;
        case 2:
          Strings.changeScreen((byte) 17, null);
          break;
        case 3:
          changeScreen((byte) 18, Strings.settingsMenu);
          break;
        case 4:
          Label.icon = GameScreen.uiSprite;
          showDialog(texts[4], texts[39]);
          break;
        case 5:
          changeScreen((byte) 8, Strings.mainMenu);
          // If the platform opens the games link, the application exits. Otherwise the menu simply
          // repaints.
          if(Midlet.openLink(ResourcePaths.gamesValue)) {
            Midlet.exit();
            break;
          }
          Strings.repaintNeeded = true;
          break;
        case 6:
          changeScreen((byte) 109,
              Strings.bonusMenu);
          break;
        default:
          Strings.changeScreen((byte) 9, Strings.exitMenu);
          Strings.exitMenu.setHeader(texts[11]);
          Strings.exitMenu.setOffset(-1, -2);
          return;
        }
      } else if (Input.cancel) {
        Input.cancel = false;
        Strings.changeScreen((byte) 9, Strings.exitMenu);
        Strings.exitMenu.setHeader(texts[11]);
        Strings.exitMenu.setOffset(-1, -2);
      }
      break;
    }
    // Exit confirmation: row 0 exits, and the other row or cancel returns to the main menu.
    case 9: {
      if (opPerformed) {
        if (Strings.exitMenu.focusIndex == 0)
          Midlet.exit();
        else
          Strings.changeScreen((byte) 8,
              Strings.mainMenu);
      } else if (Input.cancel) {
        Input.cancel = false;
        Strings.changeScreen((byte) 8, Strings.mainMenu);
      }
      break;
    }
    case 12: {
      try {
        // Exceptions from the game step are printed and the state stays 12, so the next update
        // tries again.
        gameScreen.update();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
    case 13:
      if (Input.keyCode == Canvas.KEY_NUM0)
        Midlet.exit();
      break;

    // Message screen: after a reward it replays the saved state, and otherwise it returns to the
    // state recorded by changeScreen.
    case 14:
      if (Input.ready) {
        Input.reset();
        if (rewardPending) {
          rewardPending = false;
          resumeSavedState();
          return;
        }
        changeScreen(previousState, backMenu);
        return;
      }
      break;

    // Scrolls the dialog text with up and down; select or fire follows the bonus link only when
    // bonusPending is set.
    case 15:
      if (Input.up) {
        repaintNeeded = true;
        choiceText.layout(false);
        return;
      }
      if (Input.down) {
        repaintNeeded = true;
        choiceText.layout(true);
        return;
      }
      if (Input.cancel) {
        bonusPending = false;
        Input.cancel = false;
        changeScreen(previousState, backMenu);
        return;
      }
      if (bonusPending && (Input.select || Input.fire)) {
        bonusPending = false;
        Input.fire = false;
        Input.select = false;
        changeScreen(previousState, backMenu);
        if (Midlet.openLink("http://bonus.example/bonuses/")) {
          Midlet.exit();
          return;
        }
        repaintNeeded = true;
        return;
      }
      break;

    case 16: {
      // Starts only once paintScreen has drawn the waiting message (drawnReady) and only once per
      // request (threadBusy is cleared here).
      if (Strings.threadBusy && Strings.drawnReady) {
        Strings.threadBusy = false;

        final Runnable process = new Runnable() {
          public void run() {
            // A confirmed reward adds its prize. Otherwise a new, unique name takes a free record
            // slot for 10 coins, and a duplicate or full table shows texts[29].
            if (Rewards.nameAccepted()) {
              if (Strings.rewardPending) {
                Strings.coins += prizeValues[selectedReward];
                Screen.rewardCount++;
                Screen.refresh(false);
                Strings.statusText = Strings.texts[112];
              } else {
                if(recordCount < recordNames.length) {
                  boolean replace = false;
                  for(int i = 0; i < recordCount; i++) {
                    if((replace = recordNames[i].equals(Strings.nameField.text)) == true)
                      break;
                  }
                  
                  if(!replace) {
                    recordNames[Strings.recordCount++] = Strings.nameField.text;
                    Strings.coins += 10;
                    Screen.refresh(false);
                    Strings.statusText = Strings.texts[112];
                  } else
                    Strings.statusText = Strings.texts[29];                  
                } else
                  Strings.statusText = Strings.texts[29];                  
                Strings.rewardPending = Strings.rewardWon;
                Strings.nameField.setText(Strings.nameInput);
              }
            } else {
              Strings.statusText = Strings.texts[28];
              // On rejection the state is set to 20 directly, so the changeScreen below records 20
              // and the upgrade menu as the way back.
              Strings.screenState = (byte) 20;
              Strings.setCurrentMenu(Strings.upgradeMenu);
            }
            Input.reset();
            Strings.changeScreen((byte) 14, null);
            // For the bonus-menu path, the message screen returns to the bonus menu instead of the
            // state recorded above.
            if(!rewardWon) {
              previousState = (byte) 109;
              backMenu = bonusMenu;
            }
          }
        };

        (new Thread(process)).start();
        return;
      }
      break;
    }
    case 18: {
      if (opPerformed) {
        switch (settingsMenu.focusIndex) {
          case 0: {
            // Option 0 of each on/off row means on; turning music on shows the advert if it is not
            // already active.
            Display.musicOption = settingsMenu.selected(0) == 0;
            if(Display.musicOption && !Advert.active) {
              advert.show(ResourcePaths.adUrl, Display.adX, Display.adText, Display.adY, Display.adWidth);
            }
            break;
          }
          case 1: {
            Display.sfxOption = settingsMenu.selected(1) == 0;
            // Turning sfx on shows the advert, hides it again when music is also on, and moves it.
            // Turning sfx off hides it.
            if(Display.sfxOption) {
              if(!Advert.active)
                advert.show(ResourcePaths.adUrl, Display.adX, Display.adText, Display.adY, Display.adWidth);
              if(Display.musicOption)
                advert.hide();
              advert.move(0, -1);
            }
            else
              if(advert != null)
                advert.hide();
            break;
          }
          case 2: {
            Display.vibrationOption = settingsMenu.selected(2) == 0;
            if (Display.vibrationOption) {
              Midlet.vibrate(500);
            }
            break;
          }
          case 3: {
            Display.language = (byte) settingsMenu.selected(3);
            break;
          }
          case 4: {
              Display.showIntro = settingsMenu.selected(4) == 0;
              break;
          }
          // Row 5 opens the unlock confirmation in state 19.
          case 5: {
            Strings.changeScreen((byte) 19, null);
            Strings.exitMenu.setOffset(-1, -2);
            break;
          }
          default: {
            Strings.changeScreen((byte) 8,
                Strings.mainMenu);
            break;
          }
        }
      } else if (Input.cancel) {
        Input.cancel = false;
        changeScreen((byte) 8, mainMenu);
        settingsMenu.focusRow(0);
        Screen.refresh(false);
      }
      break;
    }
    // Confirming unlocks the game and rebuilds the main menu with all 8 items, then enters play.
    case 19: {
      if (Input.select) {
        Input.reset();
        
        unlockFullVersion();
        
        Strings.mainMenu = new Menu(new Label[] {
          texts[0],
          texts[109], texts[2],
          texts[3], texts[4],
          texts[24], texts[5],
          texts[6] });
        Strings.mainMenu.setOffset(-1, -2);
        Strings.mainMenu.focusRow(0);
        Strings.changeScreen((byte) 12, null);
      } else if (Input.cancel) {
        Input.cancel = false;
        Strings.changeScreen((byte) 8, Strings.mainMenu);
      }
      break;
    }
    case 20: {
      if (opPerformed) {
        Input.reset();
        Strings.rewardPending = true;

        // Choosing the name-entry row sets rewardWon and opens name entry; any other row registers
        // that reward and goes through 108 to the waiting screen.
        Strings.selectedReward = (byte) upgradeMenu.focusIndex;
        if(Strings.selectedReward == Strings.rewardCancelIndex) {
          Strings.rewardWon = true;
          Strings.layoutRewardMenu();
          break;
        }

        Rewards.register(Rewards.rewardOrder[Strings.selectedReward], Rewards.rewardLevel);
        Strings.changeScreen((byte) 108, null);
      } else if (Input.cancel) {
        Input.cancel = false;
        // Cancel restores the screen that opened the upgrade menu and forgets it.
        Strings.changeScreen(Strings.savedState, Strings.savedMenu);
        Strings.savedState = (byte) -1;
        Strings.savedMenu = null;
      }
      break;
    }
    // Popup after a failed purchase: select opens the upgrade menu to earn coins, and cancel
    // returns to the saved screen.
    case 21: {
      if (Input.select) {
        Input.reset();
        Strings.upgradeMenu.setHeader(texts[44]);
        Strings.upgradeMenu.focusRow(0);
        Strings.changeScreen((byte) 20, Strings.upgradeMenu);
        break;
      } else if (Input.cancel) {
        Input.cancel = false;
        Strings.changeScreen(Strings.savedState, Strings.savedMenu);
        Strings.screenState = Strings.savedState;
        Strings.savedState = (byte) -1;

        break;
      }

      break;
    }
    // Sets up the request for state 16: sets threadBusy and shows texts[27] as the waiting
    // message.
    case 108: {
      Strings.threadBusy = true;
      Strings.statusText = texts[27];
      Strings.changeScreen((byte) 16, null);
      return;
    }
    // Bonus menu: items 0, 1 and 3 open text dialogs, with item 1 arming the bonus link; item 2
    // opens name entry without a reward.
    case 109: {
      if (opPerformed) {
        Input.reset();
        switch (bonusMenu.focusIndex) {
        case 0: {
          showDialog(texts[14], texts[35]);
          break;
        }
        case 1: {
          showDialog(texts[15], texts[36]);
          Strings.bonusPending = true;
          break;
        }
        case 2: {
          Strings.rewardWon = false;
          layoutRewardMenu();
          break;
        }
        case 3: {
          showDialog(texts[17], texts[37]);
          break;
        }
        default: {
          Strings.changeScreen((byte) 8, Strings.mainMenu);
          break;
        }
        }
      } else if (Input.cancel) {
        Input.cancel = false;
        changeScreen((byte) 8, mainMenu);
        bonusMenu.focusRow(0);
      }

      break;
    }
    case 110: {
      // Presses that come from key 5 or the right key are left to nameField.update instead of
      // submitting or cancelling.
      if(Input.select && (Input.keyCode != Canvas.KEY_NUM5)) {
        Input.select = false;
        Strings.rewardPending = false;
        
        Rewards.register(nameField.text, ResourcePaths.linkUrl);
        Strings.changeScreen((byte) 108, null);
      } else if(Input.cancel && (Input.keyCode != Display.rightKey)) {
        Input.cancel = false;
        Strings.changeScreen(previousState, backMenu);
      } else {
        nameField.update();
      }
      return;
    }
    case 111: {
      if(Input.up) {
        Input.reset();
        repaintNeeded = true;
        dialogBox.layout(false);
      } else if(Input.down) {
        Input.reset();
        repaintNeeded = true;
        dialogBox.layout(true);
      } else if (Input.select) {
        repaintNeeded = true;
        Input.reset();
        // Price 64: with 50 coins the popup asks for the missing 14. Otherwise the coins are spent
        // and the game resumes through the message screen, with previousState set to 12.
        if ((Strings.coins - 64) < 0)
          Strings.showRewardPopup((short) 64);
        else {
          Strings.coins -= 64;
          Strings.inputEnabled = false;
          Screen.refresh(false);
          Strings.statusText = Strings.texts[111];
          if ((GameScreen.dialog != null) &&
              (GameScreen.dialog.menu != null)) {
            GameScreen.dialog.menu.replaceOption(0, Strings.texts[0]);
          }
          Strings.screenState = (byte) 12;
          Strings.currentMenu = null;
          Strings.changeScreen((byte) 14, null);
        }
      } else if (Input.cancel) {
        Input.cancel = false;
        Strings.changeScreen((byte) 12, null);
      }
      break;
    }
    case 112: {
      if(Input.up) {
        Input.reset();
        repaintNeeded = true;
        dialogBox.layout(false);
      } else if(Input.down) {
        Input.reset();
        repaintNeeded = true;
        dialogBox.layout(true);
      } else if (Input.select) {
        repaintNeeded = true;
        Input.reset();
        // Same purchase flow as state 111 at a price of 89, clearing musicOn instead of
        // inputEnabled.
        if ((Strings.coins - 89) < 0)
          Strings.showRewardPopup((short) 89);
        else {
          Strings.coins -= 89;
          Strings.musicOn = false;
          Screen.refresh(false);
          Strings.statusText = Strings.texts[111];
          if ((GameScreen.dialog != null) &&
              (GameScreen.dialog.menu != null)) {
            GameScreen.dialog.menu.replaceOption(0, Strings.texts[0]);
          }
          Strings.screenState = (byte) 12;
          Strings.currentMenu = null;
          Strings.changeScreen((byte) 14, null);
        }
      } else if (Input.cancel) {
        Input.cancel = false;
        Strings.changeScreen((byte) 12, null);
      }
      break;
    }
    }
  }

  /**
   * animates the character on the loading screen
   */
  private static void updateSplash() {
    // The first call only builds the flying sprite and puts the hero in the middle with the idle
    // animation; movement starts on later calls.
    if (splashSprite == null) {
      Image image = ImageLoader.loadImage(ResourceNames.images[28]);
      splashSprite = new Sprite(image, (short) image.getHeight(), (short) image.getHeight());
      splashSprite.setAnchor((short) 0, (short) image.getHeight());
      splashSprite.setSequence(new short[] { 0, 0, 1, 1, 2, 2 });
      splashX = -6400;
      splashY = -3200;
      splashTime = Midlet.time;
      splashPhase = 0;
      GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
      GameScreen.hero.sprite.transform = 0;
      GameScreen.hero.frameTime = Midlet.time;
      GameScreen.hero.sprite.setPosition((short) (Display.width >> 1),
          (short) (Display.height - splashHeight + 16 >> 1));
      return;
    }

    switch (splashPhase) {
    case 0:
      // After 4 s of idling, one of three fly-in variants is picked at random. Variant 0 starts
      // 128 px right of centre and moves left, and variants 1 and 2 start 128 px left of centre
      // and move right.
      if (Midlet.time - splashTime > 4000L) {
        byte variant;
        if ((variant = (byte) (Math.abs(GameScreen.random.nextInt()) % 3)) == 0) {
          splashX = ((Display.width >> 1) + 128) * 100;
          splashY = -6080;
          splashTime = Midlet.time;
          splashVelocity = -32;
          splashLeftSide = true;
          splashPhase = 1;
          break;
        }
        if (variant == 1) {
          splashX = ((Display.width >> 1) - 128) * 100;
          splashY = -6400;
          splashTime = Midlet.time;
          splashVelocity = 32;
          splashPhase = 2;
          break;
        }
        if (variant == 2) {
          splashX = ((Display.width >> 1) - 128) * 100;
          splashY = -7040;
          splashTime = Midlet.time;
          splashVelocity = 32;
          splashLeftSide = true;
          splashPhase = 3;
        }
        break;
      }
      // While idling, each time the animation ends there is a 1 in 16 chance for each of two
      // special animations; otherwise idle repeats.
      if (GameScreen.hero.sprite.frame == GameScreen.hero.sprite.frames.length - 1) {
        byte variant;
        if ((variant = (byte) (Math.abs(GameScreen.random.nextInt()) % 16)) == 0) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.randomFirstFlipped
              : Animations.randomFirst);
          break;
        }
        if (variant == 1) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.randomSecondFlipped
              : Animations.randomSecond);
          break;
        }
        GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
      }
      break;
    case 1:
      if (splashVelocity < 0) {
        if (splashLeftSide) {
          // Coming in from the right: 100 ms at velocity −32 moves x by −800 (8 px) and y by +400
          // (4 px). It parks once x reaches the screen centre.
          splashX = (int) (splashX + (Midlet.time - splashTime) * splashVelocity / 4L);
          splashY = (int) (splashY - (Midlet.time - splashTime) * splashVelocity / 8L);
          splashTime = Midlet.time;
          if (splashX / 100 <= Display.width >> 1) {
            splashVelocity = 0;
          }
          break;
        }
        splashX = (int) (splashX + (Midlet.time - splashTime) * splashVelocity / 4L);
        splashY = (int) (splashY + (Midlet.time - splashTime) * splashVelocity / 6L);
        splashTime = Midlet.time;
        // Once x is more than 64 px off the left edge, the animation resets to phase 0 with the
        // hero idling.
        if (splashX / 100 < -64) {
          splashVelocity = 0;
          splashPhase = 0;
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
        }
        if (GameScreen.hero.sprite.frame == GameScreen.hero.sprite.frames.length - 1) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
        }
        break;
      }
      if (splashVelocity == 0) {
        if (GameScreen.hero.sprite.frames != Animations.phaseOneFlipped
            && GameScreen.hero.sprite.frames != Animations.phaseOne) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.phaseOneFlipped
              : Animations.phaseOne);
          break;
        }
        // When the phase-one animation reaches frame 15, the sprite leaves to the left at double
        // speed.
        if (GameScreen.hero.sprite.frame == 15) {
          splashVelocity = -64;
          splashLeftSide = false;
          splashTime = Midlet.time;
        }
      }
      break;
    case 2:
      if (splashVelocity > 0) {
        // Moves right and down until about 32 px left of centre, then plays phase two and leaves
        // left from frame 12.
        splashX = (int) (splashX + (Midlet.time - splashTime) * splashVelocity / 4L);
        splashY = (int) (splashY + (Midlet.time - splashTime) * splashVelocity / 6L);
        splashTime = Midlet.time;
        if (splashX / 100 >= (Display.width >> 1) - 32) {
          splashVelocity = 0;
        }
        break;
      }
      if (splashVelocity == 0) {
        if (GameScreen.hero.sprite.frames != Animations.phaseTwoFlipped
            && GameScreen.hero.sprite.frames != Animations.phaseTwo) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.phaseTwoFlipped
              : Animations.phaseTwo);
          break;
        }
        if (GameScreen.hero.sprite.frame == 12) {
          splashVelocity = -64;
          splashTime = Midlet.time;
        }
        break;
      }
      if (splashVelocity < 0) {
        splashX = (int) (splashX + (Midlet.time - splashTime) * splashVelocity / 4L);
        splashY = (int) (splashY + (Midlet.time - splashTime) * splashVelocity / 6L);
        splashTime = Midlet.time;
        if (splashX / 100 < -64) {
          splashVelocity = 0;
          splashPhase = 0;
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
        }
        if (GameScreen.hero.sprite.frame == GameScreen.hero.sprite.frames.length - 1) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
        }
      }
      break;
    case 3:
      if (splashVelocity > 0) {
        if (splashLeftSide) {
          // Moves right until 16 px left of centre, plays phase three, and from frame 61 leaves
          // right and upward, past width + 64.
          splashX = (int) (splashX + (Midlet.time - splashTime) * splashVelocity / 4L);
          splashY = (int) (splashY + (Midlet.time - splashTime) * splashVelocity / 6L);
          splashTime = Midlet.time;
          if (splashX / 100 >= (Display.width >> 1) - 16) {
            splashVelocity = 0;
          }
          break;
        }
        splashX = (int) (splashX + (Midlet.time - splashTime) * splashVelocity / 4L);
        splashY = (int) (splashY - (Midlet.time - splashTime) * splashVelocity / 8L);
        splashTime = Midlet.time;
        if (splashX / 100 > Display.width + 64) {
          splashVelocity = 0;
          splashPhase = 0;
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
        }
        if (GameScreen.hero.sprite.frame == GameScreen.hero.sprite.frames.length - 1) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.idleFlipped : Animations.idle);
        }
        break;
      }
      if (splashVelocity == 0) {
        if (GameScreen.hero.sprite.frames != Animations.phaseThreeFlipped
            && GameScreen.hero.sprite.frames != Animations.phaseThree) {
          GameScreen.hero.sprite.setSequence(GameScreen.hero.flipped ? Animations.phaseThreeFlipped
              : Animations.phaseThree);
          break;
        }
        if (GameScreen.hero.sprite.frame == 61) {
          splashVelocity = 64;
          splashLeftSide = false;
          splashTime = Midlet.time;
        }
      }
      break;
    default:
      break;
    }
    /* positions are kept in hundredths of a pixel */
    splashSprite.setPosition((short) (splashX / 100),
        (short) ((Display.height - splashHeight + 16 >> 1) + splashY / 100));
    // Frames advance after more than 83 ms have passed; the flying sprite animates only while it
    // moves.
    if (Midlet.time - GameScreen.hero.frameTime > 83L) {
      GameScreen.hero.sprite.nextFrame();
      if (splashVelocity != 0) {
        splashSprite.nextFrame();
      }
      GameScreen.hero.frameTime = Midlet.time;
    }
  }

  /**
   * draws the window frame of the gui skin
   */
  public static void drawFrame(Graphics graphics, int top, int iconFrame) {
    // Draws a window inset 4 px from the screen edges and top px from top and bottom, built from
    // skin tiles. If the screen is too short, top is reduced to fit. Frames 8–10 fill the first
    // three rows and a solid colour fills the rest. Frames 3, 2 and 4 form the sides, top and
    // bottom, and frames 0 and 1 the corners; right-hand pieces use transform 2.
    byte cornerHeight = (byte) guiSkin.frameHeight(0);
    if (Display.height < top * 2 + 8 + cornerHeight + guiSkin.frameHeight(6) + guiSkin.frameHeight(1)) {
      top = Display.height - 8 - cornerHeight - guiSkin.frameHeight(6) - guiSkin.frameHeight(1) >> 1;
    }
    // Counts whole fill rows, e.g. inner height 280 with 40 px tiles gives 7 rows and no partial
    // row.
    byte rows = (byte) ((Display.height - top * 2 - cornerHeight - guiSkin.frameHeight(4)
        - guiSkin.frameHeight(6)) / guiSkin.frameHeight(8));
    boolean partialRow = (Display.height - top * 2 - cornerHeight - guiSkin.frameHeight(4)
        - guiSkin.frameHeight(6)) % guiSkin.frameHeight(8) != 0;
    byte borderWidth = (byte) guiSkin.frameWidth(3);
    guiSkin.setFrame(8);
    guiSkin.transform = 0;
    guiSkin.tileWidth = guiSkin.frameWidth(8);
    guiSkin.tileHeight = guiSkin.frameHeight(8);
    byte columns = (byte) ((Display.width - 8 - borderWidth * 2) / guiSkin.tileWidth);
    if (rows > 0) {
      // A remainder adds a column, and the last column is drawn flush against the right border so
      // tiles never overrun it.
      if ((Display.width - 8 - borderWidth * 2) % guiSkin.tileWidth != 0) {
        columns++;
      }
      for (byte column = 0; column < columns - 1; column++) {
        if (rows >= 1) {
          guiSkin.setFrame(8);
          guiSkin.setPosition((short) (borderWidth + 4 + guiSkin.tileWidth * column),
              (short) (cornerHeight + top + 4 + guiSkin.tileHeight));
          guiSkin.paint(graphics);
        }
        if (rows >= 2) {
          guiSkin.setFrame(9);
          guiSkin.setPosition((short) (borderWidth + 4 + guiSkin.tileWidth * column),
              (short) (cornerHeight + top + 4 + guiSkin.tileHeight * 2));
          guiSkin.paint(graphics);
        }
        if (rows >= 3) {
          guiSkin.setFrame(10);
          guiSkin.setPosition((short) (borderWidth + 4 + guiSkin.tileWidth * column),
              (short) (cornerHeight + top + 4 + guiSkin.tileHeight * 3));
          guiSkin.paint(graphics);
        }
      }
      if (rows >= 1) {
        guiSkin.setFrame(8);
        guiSkin.setPosition((short) (Display.width - 4 - borderWidth - guiSkin.tileWidth),
            (short) (cornerHeight + top + 4 + guiSkin.tileHeight));
        guiSkin.paint(graphics);
      }
      if (rows >= 2) {
        guiSkin.setFrame(9);
        guiSkin.setPosition((short) (Display.width - 4 - borderWidth - guiSkin.tileWidth),
            (short) (cornerHeight + top + 4 + guiSkin.tileHeight * 2));
        guiSkin.paint(graphics);
      }
      if (rows >= 3) {
        guiSkin.setFrame(10);
        guiSkin.setPosition((short) (Display.width - 4 - borderWidth - guiSkin.tileWidth),
            (short) (cornerHeight + top + 4 + guiSkin.tileHeight * 3));
        guiSkin.paint(graphics);
      }
    }
    // Below the textured rows a flat rectangle fills the rest; its colour depends on how many rows
    // (up to 3) were drawn above it.
    if (partialRow || rows >= 4) {
      byte filledRows = rows;
      if (rows <= 1) {
        graphics.setColor(4820426);
      } else if (filledRows == 2) {
        graphics.setColor(2716602);
      } else if (filledRows >= 3) {
        graphics.setColor(2189231);
        filledRows = 3;
      }
      graphics.fillRect(4 + borderWidth, cornerHeight + top + 4 + guiSkin.tileHeight * filledRows,
          Display.width - 8 - borderWidth * 2,
          Display.height - top * 2 - cornerHeight - 8 - guiSkin.frameHeight(4) - guiSkin.frameHeight(6)
              - guiSkin.tileHeight * filledRows);
    }
    guiSkin.setFrame(3);
    guiSkin.tileHeight = guiSkin.frameHeight(3);
    byte sideRows = (byte) ((Display.height - top * 2 - cornerHeight - guiSkin.frameHeight(1)
        - guiSkin.frameHeight(6)) / guiSkin.tileHeight);
    if ((Display.height - top * 2 - cornerHeight - guiSkin.frameHeight(1) - guiSkin.frameHeight(6))
        % guiSkin.tileHeight != 0) {
      sideRows++;
    }
    for (byte row = 0; row < sideRows - 1; row++) {
      guiSkin.transform = 0;
      guiSkin.setPosition((short) 4, (short) (cornerHeight + top + 4 + guiSkin.tileHeight * (row + 1)));
      guiSkin.paint(graphics);
      guiSkin.transform = 2;
      guiSkin.setPosition((short) (Display.width - 4),
          (short) (cornerHeight + top + 4 + guiSkin.tileHeight * (row + 1)));
      guiSkin.paint(graphics);
    }
    // If the side strip is shorter than half a tile, the bottom side tile is shifted down by half
    // a tile so the border still meets the corner.
    if (sideRows == 1 && Display.height - top * 2 - 8 - cornerHeight - guiSkin.frameHeight(1)
        - guiSkin.frameHeight(6) < guiSkin.tileHeight >> 1) {
      guiSkin.transform = 0;
      guiSkin.setPosition((short) 4, (short) (Display.height - top - 4 - guiSkin.frameHeight(1)
          - guiSkin.frameHeight(6) + (guiSkin.tileHeight >> 1)));
      guiSkin.paint(graphics);
      guiSkin.transform = 2;
      guiSkin.setPosition((short) (Display.width - 4), (short) (Display.height - top - 4
          - guiSkin.frameHeight(1) - guiSkin.frameHeight(6) + (guiSkin.tileHeight >> 1)));
      guiSkin.paint(graphics);
    } else if (sideRows > 0) {
      guiSkin.transform = 0;
      guiSkin.setPosition((short) 4,
          (short) (Display.height - top - 4 - guiSkin.frameHeight(1) - guiSkin.frameHeight(6)));
      guiSkin.paint(graphics);
      guiSkin.transform = 2;
      guiSkin.setPosition((short) (Display.width - 4),
          (short) (Display.height - top - 4 - guiSkin.frameHeight(1) - guiSkin.frameHeight(6)));
      guiSkin.paint(graphics);
    }
    guiSkin.tileWidth = guiSkin.frameWidth(2);
    // Top and bottom edges run between the corners, with the last tile flush right as for the
    // fill.
    byte edgeColumns = (byte) ((Display.width - 8 - guiSkin.frameWidth(0) * 2) / guiSkin.tileWidth);
    if ((Display.width - 8 - guiSkin.frameWidth(0) * 2) % guiSkin.tileWidth != 0) {
      edgeColumns++;
    }
    for (byte column = 0; column < edgeColumns - 1; column++) {
      guiSkin.setFrame(2);
      guiSkin.transform = 0;
      guiSkin.setPosition((short) (4 + guiSkin.frameWidth(0) + guiSkin.tileWidth * column),
          (short) (4 + top + guiSkin.frameHeight(2)));
      guiSkin.paint(graphics);
      guiSkin.setFrame(4);
      guiSkin.transform = 0;
      guiSkin.setPosition((short) (4 + guiSkin.frameWidth(0) + guiSkin.tileWidth * column),
          (short) (Display.height - top - 4 - guiSkin.frameHeight(6)));
      guiSkin.paint(graphics);
    }
    if (edgeColumns > 0) {
      guiSkin.setFrame(2);
      guiSkin.transform = 0;
      guiSkin.setPosition((short) (Display.width - 4 - guiSkin.frameWidth(0) - guiSkin.tileWidth),
          (short) (4 + top + guiSkin.frameHeight(2)));
      guiSkin.paint(graphics);
      guiSkin.setFrame(4);
      guiSkin.transform = 0;
      guiSkin.setPosition((short) (Display.width - 4 - guiSkin.frameWidth(0) - guiSkin.tileWidth),
          (short) (Display.height - top - 4 - guiSkin.frameHeight(6)));
      guiSkin.paint(graphics);
    }
    /* corners */
    guiSkin.setFrame(0);
    guiSkin.transform = 0;
    guiSkin.setPosition((short) 4, (short) (cornerHeight + top + 4));
    guiSkin.paint(graphics);
    guiSkin.transform = 2;
    guiSkin.setPosition((short) (Display.width - 4), (short) (cornerHeight + top + 4));
    guiSkin.paint(graphics);
    guiSkin.setFrame(1);
    guiSkin.transform = 0;
    guiSkin.setPosition((short) 4, (short) (Display.height - top - 4 - guiSkin.frameHeight(6)));
    guiSkin.paint(graphics);
    guiSkin.transform = 2;
    guiSkin.setPosition((short) (Display.width - 4), (short) (Display.height - top - 4 - guiSkin.frameHeight(6)));
    guiSkin.paint(graphics);
    // A negative iconFrame means no icon; otherwise the icon is drawn at the left edge, one icon
    // height below top.
    if (iconFrame >= 0) {
      GameScreen.icons.setFrame(iconFrame);
      GameScreen.icons.setPosition((short) 0, (short) (top + GameScreen.icons.frameHeight(iconFrame)));
      GameScreen.icons.paint(graphics);
    }
  }

  /**
   * Paints the current state. Many cases draw only when repaintNeeded is set. States 1, 2, 6 and 7
   * advance the state machine from here, and state 7 also drives updateLoading.
   */
  public static void paintScreen(Graphics graphics) {
    switch (screenState) {
    case 1:
      graphics.setColor(0);
      graphics.setClip(0, 0, Display.width, Display.height);
      graphics.fillRect(0, 0, Display.width, Display.height);
      changeScreen((byte) 2, null);
      return;
    case 2:
      if (logoImage != null) {
        // Each logo is freed after 2500 ms. The next one is then loaded, and when none are left
        // state 3 begins.
        if (Midlet.time - logoShownAt > 2500L) {
          ImageLoader.release(logoImage);
          logoImage = null;
          System.gc();
        } else {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, Display.width, Display.height);
          graphics.drawImage(logoImage, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      if (logoImage == null) {
        System.gc();
        logoImage = ImageLoader.loadOptional("logo" + logoIndex, false);
        if (logoImage != null) {
          logoShownAt = Midlet.time;
          logoIndex++;
          return;
        }
        changeScreen((byte) 3, null);
        return;
      }
      break;
    case 4:
      if (repaintNeeded) {
        graphics.setColor(0);
        graphics.setClip(0, 0, Display.width, Display.height);
        graphics.fillRect(0, 0, Display.width, Display.height);
        graphics.setColor(0);
        int inset = Label.spacing + softKeyMarginX;
        graphics.fillRect(inset, inset, Display.width - (inset << 1), Display.height - (inset << 1));
        languageMenu.paint(graphics);
        repaintNeeded = false;
        return;
      }
      break;
    case 5:
      if (repaintNeeded) {
        if (logoBanner != null) {
          graphics.drawImage(logoBanner, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
          ImageLoader.release(logoBanner);
          logoBanner = null;
          System.gc();
        }
        GameScreen.drawBackground(graphics);
        // The text is wrapped once to find its block width, then wrapped again at that width. The
        // result is cached while blockWidth is non-zero.
        if (texts[22].blockWidth == 0) {
          texts[22].wrap(Display.width - sideMargin * 2 - Label.padding - softKeyMarginX * 2,
              Display.height - topMargin - bottomMargin);
          texts[22].wrap(texts[22].blockWidth, Display.height - topMargin - bottomMargin);
        }
        short offset = 0;
        // Centres the text vertically: 260 px of room and 5 lines of 20 px give an offset of 80.
        if (texts[22].lineCount * Label.lineHeight < Display.height - topMargin - bottomMargin) {
          offset = (short) (Display.height - topMargin - bottomMargin - texts[22].lineCount * Label.lineHeight >> 1);
        }
        drawFrame(graphics, offset, -1);
        texts[22].drawBlock(graphics, Display.width - texts[22].blockWidth >> 1, topMargin + offset,
            texts[22].blockWidth, true);
        drawSoftKeys(graphics, 9, 10);
        repaintNeeded = false;
        return;
      }
      break;
    case 6:
      System.gc();
      if (!Display.lowMemory && (bgImage = ImageLoader.loadOptional("bg", false)) != null
          && (logoBanner = ImageLoader.loadOptional("logo", false)) != null) {
        // Tiles the background across the width, one extra tile covering any remainder.
        byte tiles = (byte) (Display.width / bgImage.getWidth() + 1);
        for (byte tile = 0; tile < tiles; tile++) {
          graphics.drawImage(bgImage, tile * bgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        splashGrid = new Sprite(logoBanner, LogoData.rows, LogoData.layouts);
        splashGrid.setFrame(0);
        splashHeight = splashGrid.frameHeight(0);
        splashGrid.setPosition((short) (Display.width - splashGrid.frameWidth(0) >> 1),
            (short) (Display.height + splashHeight >> 1));
        splashGrid.paint(graphics);
      }
      changeScreen((byte) 7, null);
      return;
    case 7: {
      int progress = updateLoading();
      if (Display.lowMemory) {
        graphics.setColor(49407);
        graphics.fillRect(0, 0, Display.width, Display.height);
      } else {
        if (bgImage != null) {
          byte tiles = (byte) (Display.width / bgImage.getWidth() + 1);
          for (byte tile = 0; tile < tiles; tile++) {
            graphics.drawImage(bgImage, tile * bgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
          }
        }
        if (splashGrid != null) {
          splashGrid.paint(graphics);
        }
      }
      barX = 1;
      barHeight = 4;
      barY = (short) (barHeight + 1);
      graphics.setColor(15240704);
      // The bar never shows less than 10%: width 240 at progress 30 gives 238 × 30 / 100 = 71 px.
      graphics.fillRect(barX, Display.height - barY,
          (Display.width - (barX << 1)) * (progress <= 10 ? 10 : progress) / 100, barHeight);
      if (progress == 100) {
        if (splashSprite != null) {
          GameScreen.hero.sprite.paint(graphics);
          splashSprite.paint(graphics);
        }
        // When loading is complete, input is reset on every frame and the texts[34] prompt is
        // drawn above the bar.
        Input.reset();
        texts[34].draw(graphics, Display.width - texts[34].textWidth >> 1,
            Display.height - barY - Label.spacing);
        return;
      }
      break;
    }
    case 8:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        drawFrame(graphics, 0, -1);
        mainMenu.paint(graphics);
        drawSoftKeys(graphics, 7, 6);
        repaintNeeded = false;
        return;
      }
      break;
    case 9:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        drawFrame(graphics, 0, -1);
        exitMenu.paint(graphics);
        drawSoftKeys(graphics, 7, 12);
        repaintNeeded = false;
        return;
      }
      break;
    case 10:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        drawFrame(graphics, 0, -1);
        texts[4].draw(graphics, -199, topMargin);
        startMenu.paint(graphics);
        drawSoftKeys(graphics, 2, 3);
        repaintNeeded = false;
        return;
      }
      break;
    case 12:
      gameScreen.paint(graphics);
      return;
    case 13:
      graphics.setColor(255);
      graphics.setClip(0, 0, Display.width, Display.height);
      graphics.fillRect(0, 0, Display.width, Display.height);
      graphics.setColor(16777215);
      graphics.drawString(ImageLoader.lastError, 1, 1, 0);
      graphics.drawString("[0] - exit", 5, Display.height - 20, 0);
      return;
    case 14:
    case 16: {
      GameScreen.drawBackground(graphics);
      if (statusText.blockWidth == 0) {
        statusText.wrap(Display.width - sideMargin * 2 - Label.padding - softKeyMarginX * 2,
            Display.height - topMargin - bottomMargin);
        statusText.wrap(statusText.blockWidth, Display.height - topMargin - bottomMargin);
      }
      short offset = 0;
      if (statusText.lineCount * Label.lineHeight < Display.height - topMargin - bottomMargin) {
        offset = (short) (Display.height - topMargin - bottomMargin - statusText.lineCount * Label.lineHeight >> 1);
      }
      drawFrame(graphics, offset, -1);
      statusText.drawBlock(graphics, Display.width - statusText.blockWidth >> 1, topMargin + offset,
          statusText.blockWidth, true);
      drawSoftKeys(graphics, -1, 13);
      // Signals the waiting thread in updateGame that its message is now visible.
      if (screenState == 16) {
        drawnReady = true;
        return;
      }
      break;
    }
    case 15:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        drawFrame(graphics, 0, -1);
        headerText.draw(graphics, -199, topMargin);
        choiceText.drawWrapped(graphics, sideMargin + Label.padding,
            topMargin + Label.lineHeight + (Label.lineHeight >> 1), true);
        drawSoftKeys(graphics, bonusPending ? 26 : -1, 8);
        repaintNeeded = false;
        return;
      }
      break;
    case 17:
      GameScreen.drawBackground(graphics);
      drawFrame(graphics, 0, -1);
      Screen.paint(graphics);
      return;
    case 18:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        drawFrame(graphics, 0, -1);
        texts[3].draw(graphics, -199, topMargin);
        settingsMenu.paint(graphics);
        drawSoftKeys(graphics, 7, 8);
        repaintNeeded = false;
        return;
      }
      break;
    case 19:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        if (texts[255].blockWidth == 0) {
          texts[255].wrap(Display.width - sideMargin * 2 - Label.padding - softKeyMarginX * 2,
              Display.height - topMargin - bottomMargin);
        }
        short offset = 0;
        if (texts[255].lineCount * Label.lineHeight < Display.height - topMargin - bottomMargin) {
          offset = (short) (Display.height - topMargin - bottomMargin - texts[255].lineCount * Label.lineHeight >> 1);
        }
        drawFrame(graphics, offset, -1);
        texts[255].drawWrapped(graphics, sideMargin + Label.padding, topMargin + offset, true);
        drawSoftKeys(graphics, 9, 10);
        repaintNeeded = false;
        return;
      }
      break;
    case 20: {
      GameScreen.drawBackground(graphics);
      drawFrame(graphics, 0, -1);
      texts[109].draw(graphics, -199, topMargin);
      Label coinsLabel = new Label(formatPrice(coins));
      coinsLabel.draw(graphics, (Display.width >> 1) - coinsLabel.textWidth - Label.padding,
          topMargin + Label.lineHeight);
      // The name-entry row shows +10, the coins a new record earns; other rows show their prize.
      short price = upgradeMenu.focusIndex == rewardCancelIndex ? (short) 10 : prizeValues[upgradeMenu.focusIndex];
      Label.drawString(graphics, "+ " + formatPrice(price), Display.width >> 1,
          topMargin + Label.lineHeight);
      upgradeMenu.paint(graphics);
      drawSoftKeys(graphics, 7, 12);
      return;
    }
    case 21:
      GameScreen.drawBackground(graphics);
      drawFrame(graphics, 0, -1);
      messagePopup.drawBlock(graphics, Display.width - messagePopup.blockWidth >> 1, popupY,
          messagePopup.blockWidth, true);
      drawSoftKeys(graphics, 9, 10);
      return;
    case 109:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        drawFrame(graphics, 0, -1);
        texts[5].draw(graphics, -199, topMargin);
        bonusMenu.paint(graphics);
        drawSoftKeys(graphics, 7, 8);
        repaintNeeded = false;
        return;
      }
      break;
    case 110:
      GameScreen.drawBackground(graphics);
      drawFrame(graphics, 0, -1);
      texts[30].drawBlock(graphics, Display.width - texts[30].blockWidth >> 1, popupTopY,
          texts[30].blockWidth, true);
      nameField.paint(graphics, fieldX, fieldY + Label.lineHeight, true);
      drawSoftKeys(graphics, 13, 12);
      // The on-screen keyboard, when visible, is drawn under the field.
      if (TextPanel.keyboardVisible()) {
        nameField.paintKeyboard(graphics, fieldY + Label.lineHeight);
        return;
      }
      break;
    case 111:
    case 112:
      if (repaintNeeded) {
        GameScreen.drawBackground(graphics);
        drawFrame(graphics, 0, -1);
        texts[113].draw(graphics, -199, topMargin + 8);
        if (dialogBox.lineCount <= 0) {
          dialogBox.wrap(Display.width - sideMargin * 2 - Label.padding - softKeyMarginX * 2,
              Display.height - topMargin - bottomMargin - 16 - Label.spacing);
        }
        dialogBox.drawWrapped(graphics, Display.width - dialogBox.blockWidth >> 1,
            topMargin + Label.spacing * 3 / 2 + 8, true);
        drawSoftKeys(graphics, 9, 10);
        repaintNeeded = false;
      }
      break;
    default:
      break;
    }
  }

  /**
   * draws the soft key buttons and handles taps on them
   */
  public static void drawSoftKeys(Graphics graphics, int leftLabel, int rightLabel) {
    // Draws up to two soft-key buttons at the bottom, each made of a cap, a tiled middle and a
    // mirrored cap around its label; a negative index skips a button. Pointer taps on the label
    // row are then turned into soft-key presses.
    int x = 0;
    int textY = Display.height - Label.spacing - (guiSkin.frameHeight(5) - Label.spacing >> 1) - softKeyMarginY;
    int leftEnd = 0;
    if (leftLabel >= 0) {
      x = softKeyMarginX + guiSkin.frameWidth(5);
      if (Display.keyHints) {
        x = starPrefix.draw(graphics, x, textY);
      }
      guiSkin.setFrame(5);
      guiSkin.transform = 0;
      guiSkin.setPosition((short) softKeyMarginX, (short) (Display.height - guiSkin.frameHeight(5) - softKeyMarginY));
      guiSkin.paint(graphics);
      guiSkin.setFrame(6);
      guiSkin.transform = 0;
      byte tileWidth = (byte) guiSkin.frameWidth(6);
      // The middle has one tile more than the label fills: a 30 px label with 8 px tiles gets 4
      // tiles (32 px).
      byte tiles = (byte) (texts[leftLabel].textWidth / tileWidth + 1);
      for (byte tile = 0; tile < tiles; tile++) {
        guiSkin.setPosition((short) (x + tile * tileWidth),
            (short) (Display.height - guiSkin.frameHeight(5) - softKeyMarginY));
        guiSkin.paint(graphics);
      }
      guiSkin.setFrame(5);
      guiSkin.transform = 2;
      leftEnd = x + tiles * tileWidth + guiSkin.frameWidth(5);
      guiSkin.setPosition((short) leftEnd, (short) (Display.height - guiSkin.frameHeight(5) - softKeyMarginY));
      guiSkin.paint(graphics);
      texts[leftLabel].draw(graphics, x + (tiles * tileWidth - texts[leftLabel].textWidth >> 1), textY);
    }
    if (rightLabel >= 0) {
      byte tileWidth = (byte) guiSkin.frameWidth(6);
      byte tiles = (byte) (texts[rightLabel].textWidth / tileWidth + 1);
      // The right button is laid out from the right edge inward, including the # prefix width when
      // key hints are shown.
      x = Display.width - (tiles * tileWidth + 2 * guiSkin.frameWidth(5)
          + (Display.keyHints ? hashPrefix.textWidth : (short) 0)) - softKeyMarginX;
      if (Display.keyHints) {
        x = hashPrefix.draw(graphics, x, textY);
      }
      guiSkin.setFrame(5);
      guiSkin.transform = 0;
      guiSkin.setPosition((short) x, (short) (Display.height - guiSkin.frameHeight(5) - softKeyMarginY));
      guiSkin.paint(graphics);
      guiSkin.setFrame(6);
      guiSkin.transform = 0;
      for (byte tile = 0; tile < tiles; tile++) {
        guiSkin.setPosition((short) (x + guiSkin.frameWidth(5) + tile * tileWidth),
            (short) (Display.height - guiSkin.frameHeight(5) - softKeyMarginY));
        guiSkin.paint(graphics);
      }
      guiSkin.setFrame(5);
      guiSkin.transform = 2;
      guiSkin.setPosition((short) (x + tiles * tileWidth + 2 * guiSkin.frameWidth(5)),
          (short) (Display.height - guiSkin.frameHeight(5) - softKeyMarginY));
      guiSkin.paint(graphics);
      texts[rightLabel].draw(graphics,
          x + guiSkin.frameWidth(5) + (tiles * tileWidth - texts[rightLabel].textWidth >> 1), textY);
    }
    /* pointer taps on the soft keys act as key presses */
    if (Display.pointerEnabled && Input.mode == 2 && Input.pointerY > textY
        && Input.pointerY < textY + Label.lineHeight) {
      // A tap left of the left button's end presses the left soft key; a tap right of the right
      // button's start presses the right one.
      if (leftLabel >= 0 && Input.pointerX < leftEnd) {
        Input.mode = 0;
        Input.press(Display.leftSoftKey, true);
        return;
      }
      if (rightLabel >= 0 && Input.pointerX > x) {
        Input.mode = 0;
        Input.press(Display.rightSoftKey, true);
      }
    }
  }

  /**
   * Builds the texts array from a resource table, one Label per row. Any failure, including a null
   * table from readShortTable, yields false and leaves texts unchanged.
   */
  private static boolean loadTextures(String name) {
    try {
      DataInputStream stream = new DataInputStream(Midlet.getResourceStream("/res/" + name));
      short[][] table = readShortTable(stream);
      stream.close();
      texts = new Label[table.length];
      int index = table.length;
      while (--index >= 0) {
        texts[index] = new Label(table[index]);
      }
      System.gc();
      return true;
    } catch (Exception e) {
      System.out.println("error: " + e);
      return false;
    }
  }

  /**
   * Reads a count, then for each row a length followed by that many shorts, all big-endian as
   * DataInputStream reads them. Returns null on any read error.
   */
  private static short[][] readShortTable(DataInputStream stream) {
    try {
      short[][] table = new short[stream.readShort()][];
      for (int i = 0; i < table.length; i++) {
        short length = stream.readShort();
        table[i] = new short[length];
        for (int j = 0; j < length; j++) {
          table[i][j] = stream.readShort();
        }
      }
      return table;
    } catch (Exception e) {
      System.out.println("error: " + e);
      return null;
    }
  }

  /**
   * Version byte 2; load reads the fields in exactly this order and uses the version for older
   * layouts.
   */
  public static void save(DataOutputStream stream) throws IOException {
    stream.writeByte(2);
    stream.writeByte(Display.language);
    stream.writeShort(coins);
    stream.writeByte(difficulty);
    stream.writeBoolean(purchased);
    stream.writeBoolean(linkPending);
    stream.writeBoolean(extendedMode);
    stream.writeBoolean(Display.musicOption);
    stream.writeBoolean(Display.sfxOption);
    stream.writeBoolean(Display.vibrationOption);
    stream.writeBoolean(Display.storedOption);
    stream.writeBoolean(Display.showIntro);
    stream.writeBoolean(timeExpired);
    stream.writeBoolean(inputEnabled);
    stream.writeBoolean(musicOn);
    // A zero check time is stored as the current time, so the next clock-rollback check has a
    // baseline.
    if (lastCheckTime == 0L) {
      lastCheckTime = System.currentTimeMillis();
    }
    stream.writeLong(lastCheckTime);
    stream.writeLong(expireTime);
    GameScreen.save(stream);
    stream.writeShort(recordCount);
    for (int i = 0; i < recordCount; i++) {
      // Names are written as a length byte followed by bytes in the platform default encoding.
      byte[] bytes = recordNames[i].getBytes();
      stream.writeByte(bytes.length);
      stream.write(bytes);
    }
  }

  /**
   * Version 0 lacks the intro flag, which then defaults to true. Versions below 2 carry no
   * records, leaving recordNames as they were.
   */
  public static void load(DataInputStream stream) throws Exception {
    byte version = stream.readByte();
    Display.language = stream.readByte();
    coins = stream.readShort();
    difficulty = stream.readByte();
    purchased = stream.readBoolean();
    linkPending = stream.readBoolean();
    extendedMode = stream.readBoolean();
    Display.musicOption = stream.readBoolean();
    Display.sfxOption = stream.readBoolean();
    Display.vibrationOption = stream.readBoolean();
    Display.storedOption = stream.readBoolean();
    if (version == 0) {
      Display.showIntro = true;
    } else {
      Display.showIntro = stream.readBoolean();
    }
    timeExpired = stream.readBoolean();
    inputEnabled = stream.readBoolean();
    musicOn = stream.readBoolean();
    lastCheckTime = stream.readLong();
    if (lastCheckTime == 0L) {
      lastCheckTime = System.currentTimeMillis();
    }
    expireTime = stream.readLong();
    GameScreen.load(stream, version);
    if (version >= 2) {
      recordCount = stream.readShort();
      for (int i = 0; i < recordCount; i++) {
        byte length = stream.readByte();
        byte[] bytes = new byte[length];
        stream.read(bytes, 0, length);
        recordNames[i] = new String(bytes);
      }
    }
  }

  public static int getScore() {
    return GameScreen.getScore();
  }

  public static void hideAdvert() {
    if (Advert.active) {
      advert.hide();
    }
  }

  /**
   * Refreshes the frame clock and forces a repaint. Outside the reward and purchase screens, or
   * when a saved state exists, the advert is moved back when sfxOption is set.
   */
  public static void resume() {
    Midlet.time = System.currentTimeMillis();
    repaintNeeded = true;
    if (screenState == 12) {
      mainMenu.focusRow(0);
      return;
    }
    if ((screenState != 21 && screenState != 20 && screenState != 16 && screenState != 108 && screenState != 14
        && screenState != 14 && screenState != 112 && screenState != 111 && screenState != 110 || savedState >= 0)
        && Display.sfxOption) {
      advert.move(0, -1);
    }
  }

  /**
   * Suspends whichever mini or bonus game is running and releases the advert.
   */
  public static void pause() {
    Screen.refresh(false);
    if (GameScreen.miniGame != null) {
      MiniGame.suspend();
    } else if (GameScreen.bonusGame != null) {
      BonusGame.suspend();
    }
    advert.release();
  }

  /**
   * Opens the insufficient-coins popup for the missing amount, e.g. price 64 with 50 coins shows
   * 14. The state is set directly, so previousState is untouched and the way back is kept in
   * savedState.
   */
  public static void showRewardPopup(short price) {
    savedState = screenState;
    savedMenu = currentMenu;
    messagePopup = new Label("");
    messagePopup.append(texts[114]);
    messagePopup.append(new Label(" " + formatPrice(price - coins)));
    // wrap's result is multiplied by lineHeight and centred: 3 lines of 20 px on a 320 px screen
    // put the top at 130.
    popupY = messagePopup.wrap(Display.width - (Label.padding << 2), 0);
    popupY *= Label.lineHeight;
    popupY = Display.height - popupY >> 1;
    screenState = 21;
    currentMenu = null;
  }

  /**
   * Re-enters the saved screen with select already pressed and runs it at once, so a purchase that
   * lacked coins is retried right after the reward.
   */
  private static void resumeSavedState() {
    if (savedState != -1) {
      Input.select = true;
      changeScreen(savedState, savedMenu);
      savedState = -1;
      savedMenu = null;
      updateGame();
    }
  }

  /**
   * Scales by ingameMultiplier percent and prints two decimals, e.g. 64 at 100 gives "64.00"
   * followed by the currency, and 5 gives "5.00".
   */
  public static String formatPrice(int value) {
    int scaled = value * ingameMultiplier;
    return "" + (currencyBack ? "" : currencyLabel) + scaled / 100 + "."
        + (scaled % 100 < 10 ? "0" : "") + scaled % 100 + (currencyBack ? currencyLabel : "");
  }

  /**
   * Lays out name entry: the prompt sits just above a field centred vertically. For 320 px height
   * and 20 px lines the field is at 150, and a 3-line prompt starts at 90; a taller prompt starts
   * at y 2 with the field below it.
   */
  private static void layoutRewardMenu() {
    texts[30].wrap(Display.width - sideMargin * 2 - Label.padding * 2 - 4, 0);
    int textHeight = texts[30].wrap(texts[30].blockWidth, 0) * Label.lineHeight;
    if ((Display.height >> 1) - (Label.lineHeight >> 1) >= textHeight) {
      fieldY = (Display.height >> 1) - (Label.lineHeight >> 1);
      popupTopY = fieldY - textHeight;
    } else {
      popupTopY = 2;
      fieldY = popupTopY + textHeight;
    }
    changeScreen((byte) 110, null);
  }

  /**
   * Shows a header and a body wrapped into the window below it, with 1.5 lines reserved for the
   * header, in state 15.
   */
  private static void showDialog(Label header, Label text) {
    Strings.headerText = header;
    Strings.choiceText = text;
    Strings.choiceText.wrap(Display.width - sideMargin * 2 - Label.padding * 2 - softKeyMarginX * 2,
        Display.height - topMargin - bottomMargin - Label.lineHeight - (Label.lineHeight >> 1));
    changeScreen((byte) 15, null);
    repaintNeeded = true;
  }

  /**
   * Replaces the active menu without touching backMenu or previousState, unlike changeScreen.
   */
  public static Menu setCurrentMenu(Menu menu) {
    Strings.currentMenu = menu;
    return menu;
  }
}
