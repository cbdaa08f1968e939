/*
 * Runs a MIDlet's screens as one static state machine keyed by the byte screenState. initApp reads
 * application properties and queues the first screen; after that, each frame calls updateScreen to
 * handle input for the current state and paintScreen to draw it. Paint states 1, 2 and 6 also move
 * the intro along. State 7 spreads loading over frames through runLoadStep. setScreen records the
 * previous screen and menu so message boxes can go back. The purchase path runs from the upgrade
 * menu (20) through 108 and 16 to a background SMS thread and then the message screen 14.
 * saveState and loadState must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class GameEngine {
	public static String serverUrl = "http://ratings.example:8080/ratings";
	public static boolean initialized = false;
	public static boolean paused = false;
	public static boolean hasBonus = false;
	public static boolean muted = false;
	public static boolean timeExpired = false;
	public static boolean isNewGame = true;
	public static boolean isEnabled = true;
	/**
	 * A value of -1 turns off the expiry check in runLoadStep. That check sets it to 0 once the
	 * clock has passed it.
	 */
	public static long expiryTime = -1L;
	/**
	 * Time of the last check. If it is later than the current clock, the time also counts as
	 * expired. saveState and loadState both replace 0 with the current time.
	 */
	public static long lastTickTime = 0L;

	/**
	 * Names of application properties that initApp copies into Config2. A missing or empty
	 * property leaves the Config2 default in place.
	 */
	public static String linkPropertyName = "WAP-Link";
	public static String numberPropertyName = "WAP-Number-Sample";
	public static String gamesPropertyName = "WAP-Games";

	/**
	 * Paint state 2 shows each image "logo0", "logo1", … for 2500 ms. logoIndex names the next one
	 * to load, and the first failed load ends the sequence.
	 */
	public static Image logoImage = null;
	public static int logoIndex = 0;
	public static long logoStartTime = 0L;

	/**
	 * Created when update state 3 runs. Update state 12 updates it and paint state 12 draws it.
	 */
	private static Game sceneManager = null;
	/**
	 * Set by setScreen and by input handling. Most paint states draw only while this is true and
	 * then clear it; states 12, 14, 16, 17, 20, 21 and 110 redraw every frame whatever its value.
	 */
	public static boolean needsRepaint = true;

	/**
	 * Created in initApp. It is loaded, played and stopped according to Config.debugFlag and
	 * Config.reservedFlag.
	 */
	public static SoundPlayer netClient = null;

	public static boolean isLoaded = false;

	/**
	 * Replaced in initApp by the MIDlet-Version property, or by "?.?.?" when that is missing. Load
	 * step 40 appends it to text item 37.
	 */
	public static String version = "0.0.1";
	/**
	 * The state that both updateScreen and paintScreen switch on. setScreen changes it, and so do
	 * a few direct assignments; those skip the previousScreen bookkeeping.
	 */
	public static byte screenState = 0;

	/**
	 * The state before the last setScreen call. Message screens 14 and 15 return to it.
	 */
	public static byte previousScreen;

	public static String currencySuffix = " cr";
	/**
	 * When true, formatPoints puts currencySuffix after the number; when false, before it.
	 */
	public static boolean currencySuffixFirst = true;

	/**
	 * formatPoints multiplies by this before splitting into whole units and hundredths. With 100,
	 * an amount of 5 becomes 500 and prints as "5.00 cr".
	 */
	public static int pointScale = 100;

	/**
	 * Coins granted for each SMS purchase option, indexed by selectedUpgrade. Load step 40 may
	 * replace each entry from an application property.
	 */
	public static short[] bonusValues = { 300, 200, 100 };

	/**
	 * Built by showPurchaseMessage and drawn in state 21 at height popupY.
	 */
	public static MediaItem popupLabel = null;

	public static Menu upgradeMenu = null;

	/**
	 * Index of the upgrade menu entry that opens code entry instead of sending an SMS. Load step
	 * 70 sets it to 3, matching the fourth entry, which exists only while a code slot is free.
	 */
	public static short maxUpgradeIndex = -1;

	/**
	 * Balance kept as a short and written by saveState. SMS purchases and accepted codes add to
	 * it; states 111 and 112 spend 64 or 89.
	 */
	public static short coins = 0;

	public static byte playerLevel = 0;
	/**
	 * Upgrade menu cursor at the time of selection. The SMS thread uses it to pick the amount from
	 * bonusValues.
	 */
	public static byte selectedUpgrade = 0;
	/**
	 * True while a purchase started from the upgrade menu is in progress. The SMS thread uses it
	 * to choose between adding a bonus and handling a code. State 14 uses it to choose between
	 * returning to savedScreen and returning to previousScreen.
	 */
	public static boolean isBuying = false;

	/**
	 * Text shown in states 111 and 112. It is laid out on first draw, while breakCount is still 0
	 * or less.
	 */
	public static MediaItem balanceLabel = null;

	public static int popupY = 0;

	/**
	 * Screen to come back to after the upgrade flow; -1 means none. applySavedScreen and the back
	 * keys in states 20 and 21 read it.
	 */
	public static byte savedScreen = -1;
	public static Menu savedMenu = null;

	/**
	 * Up to three codes already accepted; a repeat is rejected. saveState persists only the first
	 * codeCount entries.
	 */
	public static final String[] enteredCodes = { "", "", "" };

	public static short codeCount = 0;

	/**
	 * True when code entry was reached from the upgrade menu, false when it came from the bonus
	 * menu. After a code is sent it is copied into isBuying, and while true the message screen
	 * does not redirect back to the bonus menu.
	 */
	public static boolean isFree = false;

	/**
	 * Set when bonus menu entry 1 opens its message box. While set, select or fire in state 15
	 * also opens a page through Midlet.openUrl.
	 */
	public static boolean showingBonus = false;

	/**
	 * Text drawn by states 14 and 16. It is chosen by each step of the purchase flow.
	 */
	public static MediaItem messageLabel = null;

	/**
	 * Starting text of the code field. It is restored into codeInput after each submitted code.
	 */
	public static String currentCode = "";

	public static MultiTapField codeInput = null;

	/**
	 * Vertical positions of the prompt and the input field in state 110, both computed by
	 * layoutCodeMenu.
	 */
	private static int popupTop = 0;
	private static int menuTop = 0;
	/**
	 * Left edge that centers codeInput horizontally. It is set in load step 70.
	 */
	private static int inputX = 0;
	public static int counter = 0;

	/**
	 * Progress bar geometry, set on each frame of paint state 7.
	 */
	public static short progressX;
	public static short progressY;
	public static short progressHeight;

	/**
	 * Title and body of the message box in state 15. Both are set by showMessageBox.
	 */
	public static MediaItem leftLabel = null;

	public static MediaItem rightLabel = null;

	/**
	 * Derived in load step 70 from the frame sizes of the gui sheet. Paint code uses them to size
	 * text areas inside the panel drawn by drawItemList.
	 */
	public static short itemWidth;
	public static short menuY;
	public static short footerHeight;

	/**
	 * Menu that the shared up, down and select handling at the top of updateScreen works on; null
	 * turns that handling off. Only setScreen and setCurrentMenu change it, apart from the direct
	 * resets in states 111 and 112.
	 */
	private static Menu currentMenu = null;

	public static Menu previousMenu = null;

	public static Menu fontMenu = null;

	public static Menu mainMenu = null;

	private static Menu shopMenu = null;

	private static Menu settingsMenu = null;

	private static Menu helpMenu = null;

	public static Menu bonusMenu = null;

	/**
	 * Localized text items loaded from texts_<language>.bin. The rest of the class reads them by
	 * fixed index, so the resource must keep that order.
	 */
	public static MediaItem[] sprites = null;

	/**
	 * Created only when Config.noSoftkeys is set. drawSoftKeys reads them only in that case.
	 */
	public static MediaItem starLabel = null;
	public static MediaItem hashLabel = null;

	/**
	 * Frame sheet cut from the "gui" image. drawItemList and drawSoftKeys change its frame,
	 * transform, frame size and position for every piece, so each draw sets all of these before
	 * painting.
	 */
	public static Sprite spriteSheet = null;

	/**
	 * Frame tables passed to the Sprite constructor together with the gui image in load step 70.
	 */
	public static short[][] mapLayout = (short[][]) null;
	public static short[][][] mapData = (short[][][]) null;

	/**
	 * Loaded in paint state 6 and released in update state 6/7 once the player leaves the loading
	 * screen.
	 */
	public static Image backgroundImage = null;

	public static Image splashImage = null;

	/**
	 * Frame 0 of this sprite is drawn on the loading screen. Its height sets textHeight.
	 */
	public static Sprite logoSprite = null;

	/**
	 * Animated sprite that updateShake moves across the finished loading screen. A null value
	 * tells updateShake to set it up.
	 */
	public static Sprite progressSprite = null;

	/**
	 * Position in hundredths of a pixel, so a fraction of a pixel carries over between frames;
	 * shakeX / 100 is the pixel x.
	 */
	public static int shakeX = 0;

	public static int shakeY = 0;
	/**
	 * Signed speed along x. 0 means the path is paused while a fly-by animation plays up to a set
	 * frame.
	 */
	public static int shakeVelocity = 0;
	/**
	 * In paths 1 and 3, true during the first leg toward the center and false for the leg that
	 * leaves the screen.
	 */
	public static boolean shakeLeft = true;

	/**
	 * Time of the last position update. The next step moves by the time elapsed since then.
	 */
	public static long shakeTime = 0L;

	/**
	 * Height of logo frame 0. It is used to center the logo and the loading animation vertically.
	 */
	public static short textHeight = 0;

	/**
	 * 0 is idle; 1 to 3 are the three paths that updateShake picks at random.
	 */
	public static byte shakeState = 0;
	public static SmsSender gameData = null;

	/**
	 * Paint state 16 sets bonusReady after it has drawn the message. Update state 108 sets
	 * pendingBonus. Update state 16 starts the SMS thread only when both are set, so the message
	 * is on screen before sending begins.
	 */
	public static boolean bonusReady = false;
	public static boolean pendingBonus = false;
	/**
	 * Current loading stage: 0, 20, 40, 60, 70, then 100 when done. It also serves as the
	 * percentage shown by the progress bar.
	 */
	public static int loadStep = 0;

	/**
	 * Limits held up and down keys to one cursor move per 300 ms. Resetting it to 0 on any other
	 * input lets the next press act at once.
	 */
	private static long lastClickTime;

	public static byte margin = 2;
	public static byte bottomMargin = 2;

	/**
	 * Called once at start. Every property read accepts only a non-null, non-empty value.
	 */
	public static void initApp() {
		String str = null;

		if (((str = ((MIDlet) Midlet.instance).getAppProperty("MIDlet-Version")) != null)
				&& (str.length() > 0)) {
			version = str;
		} else {
			version = "?.?.?";
		}

		if (((str = ((MIDlet) Midlet.instance).getAppProperty(linkPropertyName)) != null)
				&& (str.length() > 0)) {
			Config2.siteUrl = str;
		}

		if (((str = ((MIDlet) Midlet.instance).getAppProperty(numberPropertyName)) != null)
				&& (str.length() > 0)) {
			Config2.supportPhone = str;
		}

		if (((str = ((MIDlet) Midlet.instance).getAppProperty(gamesPropertyName)) != null)
				&& (str.length() > 0)) {
			Config2.portalUrl = str;
		}

		netClient = new SoundPlayer();

		// Paint state 1 clears the screen and moves straight on to the logo sequence in state 2.
		setScreen((byte) 1, null);

		initialized = true;
	}

	// Runs one step of the loading sequence and returns the progress in percent.
	private static int runLoadStep() {
		// Each call performs one stage and advances loadStep. Paint state 7 calls this once per
		// frame, so the bar can grow between stages. Stages 40, 60 and 70 fall through to return
		// the new loadStep.
		switch (loadStep) {
		case 0:
			GameController.resetProfiles();

			// The check runs only while not yet expired and only when an expiry time is set. A
			// stored tick later than now means the clock moved backwards, and that also counts as
			// expired.
			if ((!timeExpired) && (expiryTime != -1L)) {
				long currentTime = System.currentTimeMillis();

				if (lastTickTime > currentTime) {
					timeExpired = true;
				}

				if (expiryTime < currentTime) {
					timeExpired = true;
					expiryTime = 0L;
				}

				lastTickTime = System.currentTimeMillis();
			}
			// Saves the updated time fields before loading continues.
			GameController.saveRecords(false);

			loadStep = 20;

			return 20;
		case 20:
			int step = 20;

			// cacheImages returns 100 once every directory is cached; until then this stage
			// repeats on later frames. Progress runs from 20 to 40 according to cacheIndex.
			// Example: 3 of 6 directories cached gives 20 + 3 * 20 / 6 = 30.
			if (ImageCache
					.cacheImages(
							Config.cutObject ? Config2.preloadDirs
									: Config2.resourceDirs, false) == 100) {
				step = 40;
				loadStep = 40;
			} else {
				step = 20 + ImageCache.cacheIndex * 20
						/ (Config.cutObject ? Config2.preloadDirs.length
								: Config2.resourceDirs.length);
			}

			return step;
		case 40:
			String property;
			short bonus;

			// bonus amounts in the application properties are XOR-masked
			if (((property = ((MIDlet) Midlet.instance)
					.getAppProperty("Provider-Class")) != null)
					&& ((bonus = (short) (Short.parseShort(property) ^ 0x5A9F)) < 1000))
				bonusValues[0] = bonus;

			// As with the first property, a value is taken only when it is present and the
			// unmasked short is below 1000; otherwise the default in bonusValues stays.
			// Short.parseShort throws on text that is not a number.
			if (((property = ((MIDlet) Midlet.instance)
					.getAppProperty("Provider-Class2")) != null)
					&& ((bonus = (short) (Short.parseShort(property) ^ 0x5A9F)) < 1000))
				bonusValues[1] = bonus;

			if (((property = ((MIDlet) Midlet.instance)
					.getAppProperty("Provider-Class3")) != null)
					&& ((bonus = (short) (Short.parseShort(property) ^ 0x5A9F)) < 1000)) {
				bonusValues[2] = bonus;
			}

			// On failure the error is shown and the language index is cleared. When more than one
			// language exists, update state 3 then offers the language menu the next time it runs.
			if (!loadResource("texts_" + Config.getLanguage() + ".bin")) {
				ImageCache.showError("No lang: " + Config.getLanguage());
				Config.languageIndex = -1;
			} else {
				// Text item 37 is the body of bonus menu entry 3. It gets the version and then
				// text item 38 appended.
				sprites[37].append2(new MediaItem(version + " ^"));
				sprites[37].append2(sprites[38]);

				// Text item 30 is the prompt above the code field in state 110. It ends with the
				// support number.
				sprites[30].append2(new MediaItem(" " + Config2.supportPhone));
			}

			if (Config.noSoftkeys) {
				starLabel = new MediaItem("*:");
				hashLabel = new MediaItem("#:");
			}

			loadStep = 60;
			break;
		case 60:
			GameController.initialize();

			SmsSender.loadProperties();

			gameData = new SmsSender();

			loadStep = 70;
			break;
		case 70:
			// The first entry shows item 0 or item 1 depending on paused. Update state 8 maps
			// cursor 0 to 7 in this order: play, upgrade menu, state 17, settings, help box, URL,
			// bonus menu, shop menu.
			MediaItem[] items = {
					paused ? sprites[0] : sprites[1],
					sprites[109], sprites[2], sprites[3], sprites[4],
					sprites[24], sprites[5], sprites[6] };

			mainMenu = new Menu(items);
			mainMenu.setOffset(-1, -2);
			mainMenu.focusRow(0);

			MediaItem[] itemArr = { sprites[9], sprites[10] };

			shopMenu = new Menu(itemArr);
			shopMenu.setOffset(-1, -2);

			itemArr = new MediaItem[] { sprites[18], sprites[19], sprites[23],
					sprites[25], sprites[270], sprites[266] };

			// The settings rows use option 0 for "on". Each row is set as flag ? 0 : 1, and update
			// state 18 reads cycleOption(...) == 0 back as the flag.
			settingsMenu = new Menu(itemArr);
			settingsMenu.setOffset(-1, -2);

			itemArr = new MediaItem[] { sprites[20], sprites[21] };
			settingsMenu.setOptions(0, itemArr);
			settingsMenu.selectOption(0, Config.debugFlag ? 0 : 1);

			itemArr = new MediaItem[] { sprites[20], sprites[21] };
			settingsMenu.setOptions(1, itemArr);
			settingsMenu.selectOption(1, Config.reservedFlag ? 0 : 1);

			itemArr = new MediaItem[] { sprites[20], sprites[21] };
			settingsMenu.setOptions(2, itemArr);
			settingsMenu.selectOption(2, Config.vibrate ? 0 : 1);

			// The language row lists Config.languages by name. Its option index is
			// Config.languageIndex.
			itemArr = new MediaItem[Config.languages.length];

			for (int itemIndex = 0; itemIndex < Config.languages.length; itemIndex++)
				itemArr[itemIndex] = new MediaItem(Config.languages[itemIndex]);

			settingsMenu.setOptions(3, itemArr);
			settingsMenu.selectOption(3, Config.languageIndex);

			itemArr = new MediaItem[] { sprites[271], sprites[272] };
			settingsMenu.setOptions(4, itemArr);
			settingsMenu.selectOption(4, Config.shadows ? 0 : 1);

			itemArr = new MediaItem[] { sprites[14], sprites[15], sprites[16],
					sprites[17] };

			bonusMenu = new Menu(itemArr);
			bonusMenu.setOffset(-1, -2);

			// The code entry item (text item 110) is offered only while a code slot is free. With
			// all three codes used the menu has three entries, so the cursor never reaches
			// maxUpgradeIndex.
			if (codeCount < enteredCodes.length) {
				itemArr = new MediaItem[] { new MediaItem(SmsSender.prices[0]),
						new MediaItem(SmsSender.prices[1]),
						new MediaItem(SmsSender.prices[2]), sprites[110] };
			} else {
				itemArr = new MediaItem[] { new MediaItem(SmsSender.prices[0]),
						new MediaItem(SmsSender.prices[1]),
						new MediaItem(SmsSender.prices[2]) };
			}
			upgradeMenu = new Menu(itemArr);
			upgradeMenu.setHeader(sprites[44]);
			upgradeMenu.setOffset(-1, -2);

			// Shifts the entries down one line to leave room for the balance row that paint state
			// 20 draws at menuY + lineStep.
			upgradeMenu.offsetY += MediaItem.lineHeight;

			maxUpgradeIndex = 3;

			// A price string that is exactly "0" disables the matching entry.
			for (int itemIndex = 0; itemIndex < SmsSender.prices.length; itemIndex++) {
				if ((SmsSender.prices[itemIndex].length() == 1)
						&& (SmsSender.prices[itemIndex].charAt(0) == '0')) {
					upgradeMenu.setEnabled(itemIndex, false);
				}

			}

			upgradeMenu.focusPrevious();
			upgradeMenu.focusNext();

			Game.loadResources();

			Image spriteImage = ImageCache.getCachedImage("gui");
			spriteSheet = new Sprite(spriteImage, mapLayout, mapData);

			spriteSheet.setSequence(new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
					10, 11, 12, 13, 14, 15, 16 });

			Image medalsImage = ImageCache.getCachedImage("medals");

			// Frames are squares with the image height as their side, so the frame count is the
			// image width divided by its height.
			Game.sprite = new Sprite(medalsImage, (short) medalsImage
					.getHeight(), (short) medalsImage.getHeight());

			MediaItem.sprite = Game.sprite;

			// Example: with frame 3 six pixels wide and frame 6 fourteen pixels high, itemWidth is
			// 14, menuY is 28 and footerHeight is 8 + 14 + 12 = 34.
			itemWidth = (short) (8 + spriteSheet.getFrameWidth(3));
			menuY = (short) (16 + spriteSheet.getFrameWidth(3) * 2);
			footerHeight = (short) (8 + spriteSheet.getFrameHeight(6) + spriteSheet
					.getFrameWidth(3) * 2);

			// The field fills the panel width less two item widths and two spaces. Because - binds
			// tighter than >>, inputX is (screenWidth - inputWidth) / 2. Example: width 240,
			// itemWidth 14, spaceWidth 4 gives inputWidth 204 and inputX 18.
			int inputWidth = Config.screenWidth - itemWidth * 2
					- MediaItem.spaceWidth * 2;

			currentCode = "+";
			codeInput = new MultiTapField(currentCode, inputWidth, -1, true);
			inputX = Config.screenWidth - inputWidth >> 1;

			loadStep = 100;
			break;
		}

		return loadStep;
	}

	/**
	 * After this, update state 8 treats the first main menu entry as resume, which calls resetGame
	 * instead.
	 */
	private static void pauseGame() {
		paused = true;

		if (Config.reservedFlag) {
			netClient.stopPlayer();
		}

		Game.enterLevel();
	}

	private static void resetGame() {
		if (Config.reservedFlag) {
			netClient.stopPlayer();
		}

		Game.continueGame();
	}

	/**
	 * Once state 13 is reached every later call is ignored, so that screen stays until the user
	 * leaves with key 0. The given menu becomes the target of shared navigation and the old one
	 * becomes previousMenu.
	 */
	public static void setScreen(byte screen, Menu currentMenuVal) {
		if (screenState == 13) {
			return;
		}

		previousScreen = screenState;

		screenState = screen;

		previousMenu = currentMenu;
		currentMenu = currentMenuVal;

		needsRepaint = true;
	}

	/**
	 * Runs once per frame before painting. State 17 hands all input to GameController and skips
	 * the shared menu handling.
	 */
	public static void updateScreen() {
		if (screenState == 17) {
			GameController.update();
			return;
		}

		boolean selectAction = false;

		// Select is latched into selectAction and cleared, so per-state code that reads
		// KeyState.select sees it only when no menu is active. Up and down move the cursor and
		// return early, so the state switch does not run on that frame. Example: holding down at
		// 50 ms per frame moves once at once, then every seventh frame.
		if (currentMenu != null) {
			if (currentMenu.isBusy()) {
				needsRepaint = true;
			}

			if (!(selectAction = KeyState.select)) {
				if (KeyState.down) {
					if (Midlet.frameStart - lastClickTime > 300L) {
						lastClickTime = Midlet.frameStart;
						currentMenu.focusNext();

						needsRepaint = true;
					}

					return;
				}

				if (KeyState.up) {
					if (Midlet.frameStart - lastClickTime > 300L) {
						lastClickTime = Midlet.frameStart;
						currentMenu.focusPrevious();

						needsRepaint = true;
					}

					return;
				}

			} else {
				needsRepaint = true;
				KeyState.select = false;
			}

			// Any frame without up or down clears the repeat timer, so the next press moves
			// immediately.
			lastClickTime = 0L;
		}

		switch (screenState) {
		// Logo screen: back ends the main loop and select skips the rest of the logos. Paint state
		// 2 also advances on its own.
		case 2:
			if (KeyState.back) {
				KeyState.back = false;
				Midlet.stopLoop();
			} else if (KeyState.select) {
				KeyState.select = false;

				setScreen((byte) 3, null);
			}

			break;
		case 3:
			sceneManager = new Game();

			// With no language chosen and several available, only the base fonts are loaded,
			// enough to draw the language names, and the language menu opens. Otherwise the
			// language font is loaded too and loading starts in state 6.
			if ((Config.languageIndex == -1) && (Config.languages.length > 1)) {
				MediaItem.loadFonts(new String[] { "en.fnt", "num.fnt" }, 3);

				MediaItem[] items = new MediaItem[Config.languages.length];

				for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
					items[itemIndex] = new MediaItem(Config.languages[itemIndex]);
				}
				fontMenu = new Menu(items);
				fontMenu.setOffset(-1, -2);

				setScreen((byte) 4, fontMenu);
			} else {
				if (Config.languages.length == 1) {
					Config.languageIndex = 0;
				}

				MediaItem.loadFonts(new String[] { "en.fnt", "num.fnt", Config
						.getLanguage()
						+ ".fnt" }, 3);

				setScreen((byte) 6, null);
			}

			KeyState.select = false;

			break;
		case 4:
			// Saves the choice at once. A missing font resets the choice to -1, but loading still
			// continues in state 6.
			if (selectAction) {
				Config.languageIndex = (byte) fontMenu.focusIndex;

				GameController.saveRecords(false);

				if (!MediaItem.loadFont(Config.getLanguage() + ".fnt")) {
					ImageCache.showError("Font " + Config.getLanguage()
							+ ".fnt not inited!");

					Config.languageIndex = -1;
				}

				setScreen((byte) 6, null);
			}
			break;
		case 5:
			// Back turns both sound flags off. Select turns both on, loads the sounds and starts
			// track 0 looping. Either way, when shadows are off and a game is paused the game
			// resumes directly; otherwise the main menu opens.
			if (KeyState.back) {
				KeyState.back = false;

				Config.debugFlag = false;
				Config.reservedFlag = false;

				settingsMenu.selectOption(0, Config.debugFlag ? 0 : 1);
				settingsMenu.selectOption(1, Config.reservedFlag ? 0 : 1);

				if ((!Config.shadows) && (paused != false)) {
					resetGame();

					setScreen((byte) 12, null);
				} else {
					setScreen((byte) 8, mainMenu);
				}
			} else if (KeyState.select) {
				KeyState.select = false;

				Config.debugFlag = true;
				Config.reservedFlag = true;

				settingsMenu.selectOption(0, Config.debugFlag ? 0 : 1);
				settingsMenu.selectOption(1, Config.reservedFlag ? 0 : 1);

				netClient.load(Config2.soundNames, Config.useManyPlayers,
						Config.useThread, Config.useResetPos,
						Config.enableStop);

				netClient.play(0, -1);

				if ((!Config.shadows) && (paused != false)) {
					resetGame();

					setScreen((byte) 12, null);
				} else {
					setScreen((byte) 8, mainMenu);
				}
			}

			break;
		case 6:
		case 7:
			// Until loading finishes only back, which exits, is handled. After that the animation
			// runs and any key or pointer release moves on.
			if (loadStep == 100) {
				updateShake();
			} else {
				if (KeyState.back) {
					KeyState.back = false;
					Midlet.stopLoop();
				}

				return;
			}

			if ((KeyState.anyKeyPressed)
					|| (KeyState.pointerMode == 2)) {
				// Frees the splash images and runs the collector before the large map buffer is
				// allocated. If that allocation still runs out of memory, the error is shown and
				// the state stays the same.
				if (!Config.noSplash) {
					ImageCache.freeImage(backgroundImage);
					backgroundImage = null;

					if (logoSprite != null) {
						if (logoSprite.image != null) {
							logoSprite.image = null;
						}

						logoSprite = null;

						if (splashImage != null) {
							ImageCache.freeImage(splashImage);
							splashImage = null;
						}
					}
					System.gc();
				}
				try
				{
					Image mapImage = ImageCache.loadImage(
							"tileset", true);

					Game.camera.load("room.map",
							mapImage, mapImage, 75, 15);

					// Centers the camera on the player: half the view width to the left and half
					// the height above.
					Game.camera.scrollX = (Game.playerX - (Game.camera.viewWidth >> 1));
					Game.camera.scrollY = (Game.playerY - (Game.camera.viewHeight >> 1));
					Game.camera.redraw();
				} catch (OutOfMemoryError e) {
					ImageCache.showError("out of memory for map buffer ...");
					return;
				}

				KeyState.pointerMode = 0;
				KeyState.reset();

				setScreen((byte) 5, null);
			}

			break;
		case 8:
			if (selectAction) {
				KeyState.reset();

				switch (mainMenu.focusIndex) {
				case 0:
					// If a game is paused it resumes. Otherwise a new game starts, and the main
					// menu is rebuilt with item 0 as its first entry so that entry resumes next
					// time.
					if (paused != false) {
						resetGame();

						setScreen((byte) 12, null);
					} else {
						pauseGame();

						setScreen((byte) 12, null);

						MediaItem[] items = { sprites[0], sprites[109],
								sprites[2], sprites[3], sprites[4],
								sprites[24], sprites[5], sprites[6] };

						mainMenu = new Menu(items);
						mainMenu.setOffset(-1, -2);
						mainMenu.focusRow(0);
					}
					break;
				case 1:
					// Remembers the main menu so that back in the upgrade flow, or
					// applySavedScreen, returns here.
					savedScreen = screenState;
					savedMenu = currentMenu;

					setScreen((byte)20, upgradeMenu);
					break;
				case 2:
					setScreen((byte) 17, null);
					break;
				case 3:
					setScreen((byte) 18, settingsMenu);
					break;
				case 4:
					MediaItem.sprite = Game.sprite;
					showMessageBox(sprites[4], sprites[39]);
					break;
				case 5:
					setScreen((byte) 8, mainMenu);

					// A true result from openUrl ends the main loop; otherwise the menu is only
					// redrawn.
					if (Midlet.openUrl(Config2.portalUrl)) {
						Midlet.stopLoop();
					}
					else {
						needsRepaint = true;
					}

					break;
				case 6:
					setScreen((byte) 109, bonusMenu);
					break;
				default:
					setScreen((byte) 9, shopMenu);
					shopMenu.setHeader(sprites[11]);
					shopMenu.setOffset(-1, -2);
				}
			} else if (KeyState.back) {
				KeyState.back = false;

				setScreen((byte) 9, shopMenu);
				shopMenu.setHeader(sprites[11]);
				shopMenu.setOffset(-1, -2);
			}

			break;
		case 9:
			if (selectAction) {
				if (shopMenu.focusIndex == 0)
				{
					Midlet.stopLoop();
				}
				else {
					setScreen((byte) 8, mainMenu);
				}
			}
			else if (KeyState.back) {
				KeyState.back = false;

				setScreen((byte) 8, mainMenu);
			}

			break;
		case 12:
			try
			{
				// Any exception from the scene is printed and swallowed, so the frame loop keeps
				// running.
				sceneManager.update();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			break;
		case 13:
			// Only key code 48 leaves the error screen, matching the hint drawn by paint state 13.
			if (KeyState.lastKey == 48)
			{
				Midlet.stopLoop();
			}
			break;
		case 14:
			if (KeyState.anyKeyPressed)
			{
				KeyState.reset();

				// After a purchase, the saved screen is restored and its selection runs again.
				// Other message boxes simply return to the screen before them.
				if (isBuying != false) {
					isBuying = false;

					applySavedScreen();
				} else {
					setScreen(previousScreen, previousMenu);
				}
			}

			break;
		case 15:
			if (KeyState.up)
			{
				needsRepaint = true;
				rightLabel.scroll(false);
			}
			else if (KeyState.down)
			{
				needsRepaint = true;
				rightLabel.scroll(true);
			}
			else if (KeyState.back)
			{
				showingBonus = false;

				KeyState.back = false;

				setScreen(previousScreen, previousMenu);
			}
			else if (showingBonus && (KeyState.select || KeyState.fire))
			{
				showingBonus = false;

				KeyState.fire = (KeyState.select = false);

				setScreen(previousScreen, previousMenu);

				if (Midlet.openUrl("http://wap.portal.example/bonuses/"))
				{
					Midlet.stopLoop();
				}
				else {
					needsRepaint = true;
				}

			}
			break;
		case 16:
			// Starts at most one send. pendingBonus is cleared before the thread starts, and
			// bonusReady ensures the message was painted first.
			if (pendingBonus && bonusReady)
			{
				pendingBonus = false;

				Runnable runnable = new Runnable() {
					public final void run() {
						// sendSms runs on its own thread so the frame loop keeps drawing during
						// the send.
						if (SmsSender.sendSms()) {
							if (isBuying) {
								// Example: upgrade option 1 with the default table adds 200 coins.
								coins += bonusValues[selectedUpgrade];
								GameController.sortMode += 1;
								GameController.saveRecords(false);
								messageLabel = sprites[112];
							} else {
								// A code is accepted only when a slot is free and it is not
								// already stored. It then adds 10 coins, the same reward that
								// paint state 20 shows for the code entry.
								if (codeCount < enteredCodes.length) {
									boolean codeExists = false;
									for (int r = 0; r < codeCount; r++) {
										if (enteredCodes[r].equals(codeInput.text)) {
											codeExists = true;
											break;
										}
									}
									if (!codeExists) {
										enteredCodes[codeCount] = codeInput.text;
										codeCount += 1;
										coins += 10;
										GameController.saveRecords(false);
										messageLabel = sprites[112];
									} else {
										messageLabel = sprites[29];
									}
								} else {
									messageLabel = sprites[29];
								}

								// Copying isFree makes a code sent from the upgrade menu return to
								// the saved screen once its message closes.
								isBuying = isFree;

								codeInput.setText(currentCode);
							}
						} else {
							messageLabel = sprites[28];

							// Entering state 20 directly, without setScreen, makes the
							// setScreen(14) below record 20 as the screen to go back to.
							screenState = 20;
							setCurrentMenu(upgradeMenu);
						}

						KeyState.reset();
						setScreen((byte) 14, null);

						// When the flow did not start from the upgrade menu, closing the message
						// returns to the bonus menu.
						if (!isFree) {
							previousScreen = 109;
							previousMenu = bonusMenu;
						}
					}
				};
				Thread asyncCode2;
				(asyncCode2 = new Thread(runnable)).start();
			}
			break;
		case 18:
			if (selectAction)
				switch (settingsMenu.focusIndex)
				{
				case 0:
					// Turning this on loads the sound set if it is not loaded yet.
					Config.debugFlag = settingsMenu.cycleOption(0) == 0;

					if ((Config.debugFlag) && (!SoundPlayer.loaded)) {
						netClient.load(Config2.soundNames,
								Config.useManyPlayers, Config.useThread,
								Config.useResetPos, Config.enableStop);
					}

					break;
				case 1:
					// Turning music on loads sounds if needed and restarts track 0, stopping any
					// current playback first when debugFlag is set. Turning it off stops the
					// player.
					Config.reservedFlag = (settingsMenu.cycleOption(1) == 0);

					if (Config.reservedFlag)
					{
						if (!SoundPlayer.loaded) {
							netClient.load(Config2.soundNames,
									Config.useManyPlayers, Config.useThread,
									Config.useResetPos, Config.enableStop);
						}

						if (Config.debugFlag)
						{
							netClient.stopPlayer();
						}

						netClient.play(0, -1);
					} else if (netClient != null)
					{
						netClient.stopPlayer();
					}

					break;
				case 2:
					Config.vibrate = (settingsMenu.cycleOption(2) == 0);

					if (Config.vibrate)
					{
						// A 500 ms vibration confirms the setting.
						Midlet.vibrate(500);
					}

					break;
				case 3:
					Config.languageIndex = (byte) settingsMenu
							.cycleOption(3);

					break;
				case 4:
					Config.shadows = (settingsMenu.cycleOption(4) == 0);

					break;
				case 5:
					setScreen((byte) 19, null);

					shopMenu.setOffset(-1, -2);
					break;
				default:
					setScreen((byte) 8, mainMenu);
				}
			else if (KeyState.back)
			{
				// Leaving settings saves the records and resets the cursor to the top row.
				KeyState.back = false;

				setScreen((byte) 8, mainMenu);
				settingsMenu.focusRow(0);

				GameController.saveRecords(false);
			}

			break;
		case 19:
			// Confirming starts a new game the same way as main menu entry 0 does when nothing is
			// paused.
			if (KeyState.select) {
				KeyState.reset();
				pauseGame();
				mainMenu = new Menu(new MediaItem[] { sprites[0], sprites[109],
						sprites[2], sprites[3], sprites[4], sprites[24],
						sprites[5], sprites[6] });
				mainMenu.setOffset(-1, -2);
				mainMenu.focusRow(0);
				setScreen((byte) 12, null);
			} else if (KeyState.back) {
				KeyState.back = false;
				setScreen((byte) 8, mainMenu);
			}
			break;
		case 20:
			// The last entry opens code entry marked isFree. Any other entry prepares an SMS to
			// that option's number and continues through state 108.
			if (selectAction) {
				KeyState.reset();
				isBuying = true;
				selectedUpgrade = (byte) upgradeMenu.focusIndex;

				if (selectedUpgrade == maxUpgradeIndex) {
					isFree = true;
					layoutCodeMenu();
				} else {
					SmsSender.setTarget(SmsSender.smsNumbers[selectedUpgrade],
							SmsSender.defaultContent);

					setScreen((byte) 108, null);
				}
			} else if (KeyState.back) {
				KeyState.back = false;
				setScreen(savedScreen, savedMenu);
				savedScreen = -1;
				savedMenu = null;
			}
			break;
		case 21:
			// The popup from showPurchaseMessage: select opens the upgrade menu at its first
			// entry, and back returns to the saved screen.
			if (KeyState.select) {
				KeyState.reset();
				upgradeMenu.setHeader(sprites[44]);
				upgradeMenu.focusRow(0);
				setScreen((byte) 20, upgradeMenu);
			} else if (KeyState.back) {
				KeyState.back = false;
				setScreen(savedScreen, savedMenu);
				screenState = savedScreen;
				savedScreen = -1;
			}
			break;
		case 108:
			// Runs for a single frame: it sets the send request and shows text item 27. The send
			// starts once state 16 has been painted.
			pendingBonus = true;
			messageLabel = sprites[27];
			setScreen((byte) 16, null);
			break;
		case 109:
			if (selectAction) {
				KeyState.reset();
				// Entries 0, 1 and 3 open text boxes. Entry 2 opens code entry as a non-upgrade
				// flow, so isFree is false.
				switch (bonusMenu.focusIndex) {
				case 0:
					showMessageBox(sprites[14], sprites[35]);
					break;
				case 1:
					showMessageBox(sprites[15], sprites[36]);
					showingBonus = true;
					break;
				case 2:
					isFree = false;
					layoutCodeMenu();
					break;
				case 3:
					showMessageBox(sprites[17], sprites[37]);
					break;
				default:
					setScreen((byte) 8, mainMenu);
				}
			} else if (KeyState.back) {
				KeyState.back = false;
				setScreen((byte) 8, mainMenu);
				bonusMenu.focusRow(0);
			}
			break;
		case 110:
			// Select submits the typed text as the SMS target with Config2.siteUrl as content. A
			// select that arrives with key code 53 goes to the field instead. Back also goes to
			// the field when it carries the delete key code; any other back leaves.
			if ((KeyState.select) && (KeyState.lastKey != 53)) {
				KeyState.select = false;
				isBuying = false;
				SmsSender.setTarget(codeInput.text, Config2.siteUrl);
				setScreen((byte) 108, null);
			} else if ((!KeyState.back)
					|| (KeyState.lastKey == Config.deleteKeyCode)) {
				codeInput.update();
			} else {
				KeyState.back = false;
				setScreen(previousScreen, previousMenu);
			}
			break;
		case 111:
		case 112:
			if (KeyState.up) {
				KeyState.reset();
				needsRepaint = true;
				balanceLabel.scroll(false);
			} else if (KeyState.down) {
				needsRepaint = true;
				KeyState.reset();
				balanceLabel.scroll(true);
			} else if (KeyState.select) {
				needsRepaint = true;
				KeyState.reset();
				// Spending 64 coins clears isNewGame. Setting screenState to 12 before
				// setScreen(14) makes the message return to the game. Example: with 50 coins the
				// popup reports the missing 14.
				if (screenState == 111) {
					if (coins - 64 < 0) {
						showPurchaseMessage((short) 64);
					} else {
						coins = ((short) (coins - 64));
						isNewGame = false;

						GameController.saveRecords(false);

						messageLabel = sprites[111];
						if ((Game.dialog != null) && (Game.dialog.menu != null)) {
							Game.dialog.menu.setRow(0, sprites[0]);
						}
						screenState = 12;

						currentMenu = null;
						setScreen((byte) 14, null);
					}
				} else if (coins - 89 < 0) {
					showPurchaseMessage((short) 89);
				} else {
					coins = ((short) (coins - 89));
					isEnabled = false;

					GameController.saveRecords(false);

					messageLabel = sprites[111];
					if ((Game.dialog != null) && (Game.dialog.menu != null)) {
						Game.dialog.menu.setRow(0, sprites[0]);
					}
					screenState = 12;

					currentMenu = null;
					setScreen((byte) 14, null);
				}
			} else if (KeyState.back) {
				KeyState.back = false;
				setScreen((byte) 12, null);
			}
			break;
		}
	}

	/**
	 * Animates the finished loading screen. The first call sets up the sprite; later calls advance
	 * the current path.
	 */
	private static void updateShake() {
		if (progressSprite == null)
		{

			// Frames are squares the height of the image, anchored at the bottom-left. They start
			// off screen at (-128, -64) pixels, and the character animation starts idle at the
			// screen center.
			Image spriteImage = ImageCache.getCachedImage(PlaceableObject.spriteNames[28]);

			progressSprite = new Sprite(spriteImage, (short) spriteImage.getHeight(), (short) spriteImage.getHeight());

			progressSprite.setAnchor((short) 0, (short) spriteImage.getHeight());

			progressSprite.setSequence(new short[] { 0, 0, 1, 1, 2, 2 });

			shakeX = -12800;
			shakeY = -6400;
			shakeTime = Midlet.frameStart;
			shakeState = 0;

			Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);

			Game.level.animation.transform = 0;
			Game.level.lastFrameTime = Midlet.frameStart;

			Game.level.animation.setPosition((short) (Config.screenWidth >> 1), (short) (Config.screenHeight - textHeight + 32 >> 1));
		}
		else
		{
			switch (shakeState)
			{
			case 0:
				// After 4 s idle, one of three paths is picked at random. Paths 1 and 2 start 256
				// pixels right or left of center, and path 3 starts 256 pixels left of center and
				// lower.
				if (Midlet.frameStart - shakeTime > 4000L) {
					byte shuffle = (byte)(Math.abs(Game.random.nextInt()) % 3);

					if (shuffle == 0)
					{
						shakeX = ((Config.screenWidth >> 1) + 256) * 100;
						shakeY = -12160;
						shakeTime = Midlet.frameStart;
						shakeVelocity = -64;
						shakeLeft = true;
						shakeState = 1;
					} else if (shuffle == 1)
					{
						shakeX = ((Config.screenWidth >> 1) - 256) * 100;
						shakeY = -12800;
						shakeTime = Midlet.frameStart;
						shakeVelocity = 64;
						shakeState = 2;
					} else if (shuffle == 2)
					{
						shakeX = ((Config.screenWidth >> 1) - 256) * 100;
						shakeY = -14080;
						shakeTime = Midlet.frameStart;
						shakeVelocity = 64;
						shakeLeft = true;
						shakeState = 3;
					}

				}
				else if (Game.level.animation.frameIndex == Game.level.animation.sequence.length - 1)
				{
					// At the end of each idle cycle there is a 1 in 16 chance of a fidget, 1 in 16
					// of a look, and otherwise another idle cycle.
					byte shuffle = (byte)(Math.abs(Game.random.nextInt()) % 16);

					if (shuffle == 0)
					{
						Game.level.animation.setSequence(Game.level.isAlternate ? GameState.fidgetAltSequence : GameState.fidgetSequence);
					}
					else if (shuffle == 1)
					{
						Game.level.animation.setSequence(Game.level.isAlternate ? GameState.lookAltSequence : GameState.lookSequence);
					}
					else
					{
						Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
					}

				}

				break;
			case 1:
				if (shakeVelocity < 0)
				{
					if (shakeLeft)
					{
						// x moves by elapsed ms × velocity / 4 hundredths and y by elapsed ×
						// velocity / 8. Example: 50 ms at -64 moves 8 pixels left and 4 pixels
						// down.
						shakeX = (int)(shakeX + (Midlet.frameStart - shakeTime) * shakeVelocity / 4L);

						shakeY = (int)(shakeY - (Midlet.frameStart - shakeTime) * shakeVelocity / 8L);

						shakeTime = Midlet.frameStart;

						if (shakeX / 100 <= Config.screenWidth >> 1)
						{
							shakeVelocity = 0;
						}
					}
					else
					{
						// Second leg of path 1 (velocity -128): it moves left and up until 128
						// pixels past the left edge, then returns to idle.
						shakeX = (int)(shakeX + (Midlet.frameStart - shakeTime) * shakeVelocity / 4L);

						shakeY = (int)(shakeY + (Midlet.frameStart - shakeTime) * shakeVelocity / 6L);

						shakeTime = Midlet.frameStart;

						if (shakeX / 100 < -128)
						{
							shakeVelocity = 0;
							shakeState = 0;

							Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

						if (Game.level.animation.frameIndex == Game.level.animation.sequence.length - 1)
						{
							Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

					}

				}
				else if (shakeVelocity == 0)
				{
					// While paused, the fly-by animation plays until frame 15, then the second leg
					// starts.
					if ((Game.level.animation.sequence != GameState.flyByRightAltSequence) && (Game.level.animation.sequence != GameState.flyByRightSequence))
					{
						Game.level.animation.setSequence(Game.level.isAlternate ? GameState.flyByRightAltSequence : GameState.flyByRightSequence);
					}
					else if (Game.level.animation.frameIndex == 15)
					{
						shakeVelocity = -128;
						shakeLeft = false;
						shakeTime = Midlet.frameStart;
					}
				}

				break;
			case 2:
				if (shakeVelocity > 0)
				{
					shakeX = (int)(shakeX + (Midlet.frameStart - shakeTime) * shakeVelocity / 4L);

					shakeY = (int)(shakeY + (Midlet.frameStart - shakeTime) * shakeVelocity / 6L);

					shakeTime = Midlet.frameStart;

					// Path 2 stops 64 pixels left of center, plays its fly-by animation to frame
					// 12, and then leaves to the left.
					if (shakeX / 100 >= (Config.screenWidth >> 1) - 64)
					{
						shakeVelocity = 0;
					}
				}
				else if (shakeVelocity == 0)
				{
					if ((Game.level.animation.sequence != GameState.flyByLeftAltSequence) && (Game.level.animation.sequence != GameState.flyByLeftSequence))
					{
						Game.level.animation.setSequence(Game.level.isAlternate ? GameState.flyByLeftAltSequence : GameState.flyByLeftSequence);
					}
					else if (Game.level.animation.frameIndex == 12)
					{
						shakeVelocity = -128;
						shakeTime = Midlet.frameStart;
					}
				}
				else
				{
					if (shakeVelocity < 0)
					{
						shakeX = (int)(shakeX + (Midlet.frameStart - shakeTime) * shakeVelocity / 4L);

						shakeY = (int)(shakeY + (Midlet.frameStart - shakeTime) * shakeVelocity / 6L);

						shakeTime = Midlet.frameStart;

						if (shakeX / 100 < -128)
						{
							shakeVelocity = 0;
							shakeState = 0;

							Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

						if (Game.level.animation.frameIndex == Game.level.animation.sequence.length - 1)
						{
							Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

					}

				}

				break;
			case 3:
				if (shakeVelocity > 0)
				{
					if (shakeLeft)
					{
						shakeX = (int)(shakeX + (Midlet.frameStart - shakeTime) * shakeVelocity / 4L);

						shakeY = (int)(shakeY + (Midlet.frameStart - shakeTime) * shakeVelocity / 6L);

						shakeTime = Midlet.frameStart;

						// Path 3 stops 32 pixels left of center, plays its animation to frame 61,
						// and then leaves to the right and up until 128 pixels past the right
						// edge.
						if (shakeX / 100 >= (Config.screenWidth >> 1) - 32)
						{
							shakeVelocity = 0;
						}
					}
					else
					{
						shakeX = (int)(shakeX + (Midlet.frameStart - shakeTime) * shakeVelocity / 4L);

						shakeY = (int)(shakeY - (Midlet.frameStart - shakeTime) * shakeVelocity / 8L);

						shakeTime = Midlet.frameStart;

						if (shakeX / 100 > Config.screenWidth + 128)
						{
							shakeVelocity = 0;
							shakeState = 0;

							Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

						if (Game.level.animation.frameIndex == Game.level.animation.sequence.length - 1)
						{
							Game.level.animation.setSequence(Game.level.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

					}

				}
				else if (shakeVelocity == 0)
				{
					if ((Game.level.animation.sequence != GameState.flyByLowAltSequence) && (Game.level.animation.sequence != GameState.flyByLowSequence))
					{
						Game.level.animation.setSequence(Game.level.isAlternate ? GameState.flyByLowAltSequence : GameState.flyByLowSequence);
					}
					else if (Game.level.animation.frameIndex == 61)
					{
						shakeVelocity = 128;
						shakeLeft = false;
						shakeTime = Midlet.frameStart;
					}

				}

				break;
			}

			// The y offset is relative to the same center line used for the character animation.
			progressSprite.setPosition((short)(shakeX / 100), (short)((Config.screenHeight - textHeight + 32 >> 1) + shakeY / 100));

			// Both animations advance only after more than 83 ms. The moving sprite changes frame
			// only while it is moving.
			if (Midlet.frameStart - Game.level.lastFrameTime > 83L)
			{
				Game.level.animation.nextFrame();

				if (shakeVelocity != 0)
				{
					progressSprite.nextFrame();
				}
				Game.level.lastFrameTime = Midlet.frameStart;
			}
		}
	}

	/**
	 * Draws the framed panel from gui sheet pieces, inset contentY pixels from top and bottom. If
	 * the screen is too short for that inset, the inset is recomputed so the smallest panel is
	 * centered.
	 */
	public static void drawItemList(Graphics g, int contentY, int frame) {
		byte lineHeight = (byte)spriteSheet.getFrameHeight(0);
		byte itemHeight;
		if (Config.screenHeight >= contentY * 2 + 16 +
				lineHeight +
				spriteSheet.getFrameHeight(6) +
				spriteSheet.getFrameHeight(1))
		{
			// Number of rows of band frames 8, 9 and 10 that fit. Example: height 320, inset 0,
			// frame 0 height 16, frame 4 height 8, frame 6 height 16, frame 8 height 10 gives (320
			// - 40) / 10 = 28 with no remainder.
			itemHeight = (byte)((Config.screenHeight -
					contentY * 2 -
					lineHeight -
					spriteSheet.getFrameHeight(4) -
					spriteSheet.getFrameHeight(6)) / spriteSheet.getFrameHeight(8));
		}
		else
		{
			contentY = Config.screenHeight -
					16 -
					lineHeight -
					spriteSheet.getFrameHeight(6) -
					spriteSheet.getFrameHeight(1) >> 1;

			itemHeight = (byte)((Config.screenHeight -
					contentY * 2 -
					lineHeight -
					spriteSheet.getFrameHeight(4) -
					spriteSheet.getFrameHeight(6)) / spriteSheet.getFrameHeight(8));
		}

		int gap;
		if ((Config.screenHeight -
				contentY * 2 -
				lineHeight -
				spriteSheet.getFrameHeight(4) -
				spriteSheet.getFrameHeight(6)) % spriteSheet.getFrameHeight(8) != 0)
		{
			gap = 1;
		}
		else
		{
			gap = 0;
		}

		byte nominalWidth = (byte)spriteSheet.getFrameWidth(3);
		spriteSheet.setFrame(8);
		spriteSheet.transform = 0;
		spriteSheet.frameWidth = spriteSheet.getFrameWidth(8);
		spriteSheet.frameHeight = spriteSheet.getFrameHeight(8);
		// Tiles needed across the inner width, rounded up. The loop draws all but the last from
		// the left, and the last is aligned to the right edge so it overlaps instead of running
		// past.
		byte columns = (byte)((Config.screenWidth - 16 - nominalWidth * 2) /
				spriteSheet.frameWidth);
		if (itemHeight > 0)
		{
			if ((Config.screenWidth - 16 - nominalWidth * 2) % spriteSheet.frameWidth != 0)
			{
				columns = (byte)(columns + 1);
			}

			for (byte columnIndex = 0; columnIndex < columns - 1; columnIndex = (byte)(columnIndex + 1))
			{
				if (itemHeight >= 1)
				{
					spriteSheet.setFrame(8);
					spriteSheet.setPosition((short)(nominalWidth + 8 + spriteSheet.frameWidth * columnIndex), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight));
					spriteSheet.paint(g);
				}

				if (itemHeight >= 2)
				{
					spriteSheet.setFrame(9);
					spriteSheet.setPosition((short)(nominalWidth + 8 + spriteSheet.frameWidth * columnIndex), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 2));
					spriteSheet.paint(g);
				}

				if (itemHeight >= 3)
				{
					spriteSheet.setFrame(10);
					spriteSheet.setPosition((short)(nominalWidth + 8 + spriteSheet.frameWidth * columnIndex), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 3));
					spriteSheet.paint(g);
				}

			}

			if (itemHeight >= 1)
			{
				spriteSheet.setFrame(8);
				spriteSheet.setPosition((short)(Config.screenWidth - 8 - nominalWidth - spriteSheet.frameWidth), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight));
				spriteSheet.paint(g);
			}

			if (itemHeight >= 2)
			{
				spriteSheet.setFrame(9);
				spriteSheet.setPosition((short)(Config.screenWidth - 8 - nominalWidth - spriteSheet.frameWidth), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 2));
				spriteSheet.paint(g);
			}

			if (itemHeight >= 3)
			{
				spriteSheet.setFrame(10);
				spriteSheet.setPosition((short)(Config.screenWidth - 8 - nominalWidth - spriteSheet.frameWidth), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 3));
				spriteSheet.paint(g);
			}
		}

		// Below the bands the rest is filled with one color chosen by the band count. The index is
		// capped at 3 so the fill starts under the last band drawn.
		if ((gap != 0) || (itemHeight >= 4))
		{
			byte index = itemHeight;
			if (itemHeight <= 1)
			{
				g.setColor(4820426);
			}
			else if (index == 2)
			{
				g.setColor(2716602);
			}
			else if (index >= 3)
			{
				g.setColor(2189231);
				index = 3;
			}

			g.fillRect(8 + nominalWidth,
					lineHeight + contentY + 8 + spriteSheet.frameHeight * index,
					Config.screenWidth - 16 - nominalWidth * 2,

					Config.screenHeight - contentY * 2 -
					lineHeight - 16 -
					spriteSheet.getFrameHeight(4) -
					spriteSheet.getFrameHeight(6) -
					spriteSheet.frameHeight * index);
		}

		spriteSheet.setFrame(3);
		spriteSheet.frameHeight = spriteSheet.getFrameHeight(3);
		// Side pieces of frame 3 are tiled the same way down both edges; transform 2 mirrors the
		// right side. All but the last are drawn from the top, and the last is aligned to the
		// bottom.
		byte rows = (byte)((Config.screenHeight -
				contentY * 2 -
				lineHeight -
				spriteSheet.getFrameHeight(1) -
				spriteSheet.getFrameHeight(6)) / spriteSheet.frameHeight);
		if ((Config.screenHeight -
				contentY * 2 -
				lineHeight -
				spriteSheet.getFrameHeight(1) -
				spriteSheet.getFrameHeight(6)) % spriteSheet.frameHeight != 0)
		{
			rows = (byte)(rows + 1);
		}

		for (byte rowIndex = 0; rowIndex < rows - 1; rowIndex = (byte)(rowIndex + 1))
		{
			spriteSheet.transform = 0;
			spriteSheet.setPosition((short)8,
					(short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * (rowIndex + 1))
					);
			spriteSheet.paint(g);

			spriteSheet.transform = 2;
			spriteSheet.setPosition((short)(Config.screenWidth - 8),
					(short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * (rowIndex + 1))
					);
			spriteSheet.paint(g);
		}

		// With a single side piece and less than half a frame of space, the bottom piece is
		// lowered by half a frame.
		if ((rows == 1) &&
				(Config.screenHeight -
						contentY * 2 -
						16 -
						lineHeight -
						spriteSheet.getFrameHeight(1) -
						spriteSheet.getFrameHeight(6) < spriteSheet.frameHeight >> 1))
		{
			spriteSheet.transform = 0;

			spriteSheet.setPosition((short)8,
					(short)(Config.screenHeight -
							contentY - 8 -
							spriteSheet.getFrameHeight(1) -
							spriteSheet.getFrameHeight(6) +
							(spriteSheet.frameHeight >> 1)));

			spriteSheet.paint(g);
			spriteSheet.transform = 2;

			spriteSheet.setPosition((short)(Config.screenWidth - 8),
					(short)(Config.screenHeight -
							contentY - 8 -
							spriteSheet.getFrameHeight(1) -
							spriteSheet.getFrameHeight(6) +
							(spriteSheet.frameHeight >> 1)));

			spriteSheet.paint(g);
		} else if (rows > 0) {
			spriteSheet.transform = 0;

			spriteSheet.setPosition((short)8,
					(short)(Config.screenHeight -
							contentY - 8 -
							spriteSheet.getFrameHeight(1) -
							spriteSheet.getFrameHeight(6)));

			spriteSheet.paint(g);

			spriteSheet.transform = 2;

			spriteSheet.setPosition((short)(Config.screenWidth - 8),
					(short)(Config.screenHeight -
							contentY - 8 -
							spriteSheet.getFrameHeight(1) -
							spriteSheet.getFrameHeight(6)));

			spriteSheet.paint(g);
		}

		// Top edge (frame 2) and bottom edge (frame 4) are tiled between the corners, with the
		// last tile aligned to the right corner.
		spriteSheet.frameWidth = spriteSheet.getFrameWidth(2);
		columns = (byte)((Config.screenWidth - 16 -
				spriteSheet.getFrameWidth(0) * 2) / spriteSheet.frameWidth);
		if ((Config.screenWidth - 16 -
				spriteSheet.getFrameWidth(0) * 2) % spriteSheet.frameWidth != 0)
		{
			columns = (byte)(columns + 1);
		}

		for (byte columnIndex = 0; columnIndex < columns - 1; columnIndex = (byte)(columnIndex + 1))
		{
			spriteSheet.setFrame(2);
			spriteSheet.transform = 0;
			spriteSheet.setPosition((short)(8 + spriteSheet.getFrameWidth(0) +
					spriteSheet.frameWidth * columnIndex), (short)(
							8 + contentY + spriteSheet.getFrameHeight(2)));
			spriteSheet.paint(g);

			spriteSheet.setFrame(4);
			spriteSheet.transform = 0;
			spriteSheet.setPosition((short)(8 + spriteSheet.getFrameWidth(0) +
					spriteSheet.frameWidth * columnIndex), (short)(
							Config.screenHeight -
							contentY - 8 -
							spriteSheet.getFrameHeight(6)));
			spriteSheet.paint(g);
		}

		if (columns > 0) {
			spriteSheet.setFrame(2);
			spriteSheet.transform = 0;
			spriteSheet.setPosition((short)(Config.screenWidth -
					8 -
					spriteSheet.getFrameWidth(0) -
					spriteSheet.frameWidth), (short)(
							8 + contentY + spriteSheet.getFrameHeight(2)));
			spriteSheet.paint(g);

			spriteSheet.setFrame(4);
			spriteSheet.transform = 0;
			spriteSheet.setPosition((short)(Config.screenWidth -
					8 -
					spriteSheet.getFrameWidth(0) -
					spriteSheet.frameWidth), (short)(
							Config.screenHeight -
							contentY - 8 -
							spriteSheet.getFrameHeight(6)));
			spriteSheet.paint(g);
		}

		// Corners: frame 0 at the top and frame 1 at the bottom, mirrored on the right.
		spriteSheet.setFrame(0);

		spriteSheet.transform = 0;

		spriteSheet.setPosition((short)8,
				(short)(lineHeight + contentY + 8)
				);
		spriteSheet.paint(g);

		spriteSheet.transform = 2;

		spriteSheet.setPosition((short)(Config.screenWidth - 8),
				(short)(lineHeight + contentY + 8)
				);
		spriteSheet.paint(g);

		spriteSheet.setFrame(1);
		spriteSheet.transform = 0;
		spriteSheet.setPosition((short)8, (short)(
				Config.screenHeight -
				contentY - 8 - spriteSheet.getFrameHeight(6)));
		spriteSheet.paint(g);

		spriteSheet.transform = 2;
		spriteSheet.setPosition((short)(Config.screenWidth -
				8), (short)(
						Config.screenHeight -
						contentY - 8 - spriteSheet.getFrameHeight(6)));
		spriteSheet.paint(g);

		// Every call in this class passes -1, so the avatar is skipped.
		if (frame >= 0) {
			Game.avatarSprite.setFrame(frame);
			Game.avatarSprite.setPosition((short)0, (short)(contentY + Game.avatarSprite.getFrameHeight(frame)));
			Game.avatarSprite.paint(g);
		}
	}

	/**
	 * Paint states 1, 2 and 6 also change the state, so the intro advances on paint alone.
	 */
	public static void paintScreen(Graphics g) {
		switch (screenState) {
		case 1:
			g.setColor(0);
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

			setScreen((byte) 2, null);

			return;
		case 2:
			if (logoImage != null)
			{
				if (Midlet.frameStart - logoStartTime > 2500L) {
					ImageCache.freeImage(logoImage);
					logoImage = null;
					System.gc();
				} else {
					g.setColor(16777215);
					g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
					// Anchor 3 is HCENTER | VCENTER, which centers the logo on the screen.
					g.drawImage(logoImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);
				}
			}

			if (logoImage == null)
			{
				System.gc();

				logoImage = ImageCache.loadImage("logo" + logoIndex, false);

				if (logoImage != null) {
					logoStartTime = Midlet.frameStart;
					logoIndex += 1;
				} else {
					setScreen((byte) 3, null);
				}
			}
			break;
		case 4:
			if (needsRepaint)
			{
				g.setColor(0);
				g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
				g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

				g.setColor(0);

				int gap = MediaItem.lineHeight + margin;

				g.fillRect(gap, gap, Config.screenWidth - (gap << 1),
						Config.screenHeight - (gap << 1));

				fontMenu.paint(g);

				needsRepaint = false;
			}

			break;
		case 5:
			if (needsRepaint)
			{
				if (splashImage != null)
				{
					g.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, 3);

					ImageCache.freeImage(splashImage);
					splashImage = null;
					System.gc();
				}

				Game.paintWorld(g);

				// Two layout passes: the first finds the widest line and the second lays out to
				// exactly that width.
				if (sprites[22].maxLineWidth == 0) {
					sprites[22].layout(Config.screenWidth -
							itemWidth * 2 -
							MediaItem.spaceWidth -
							margin * 2, Config.screenHeight -
							menuY - footerHeight);

					sprites[22].layout(sprites[22].maxLineWidth, Config.screenHeight -
							menuY - footerHeight);
				}

				int startY = 0;

				// Centers short text vertically in the panel. Example: space 320 - 28 - 34 = 258
				// and 5 lines of 18 give a top offset of (258 - 90) / 2 = 84.
				if (sprites[22].breakCount * MediaItem.lineStep < Config.screenHeight -
						menuY -
						footerHeight) {
					startY = (short)(Config.screenHeight -
							menuY -
							footerHeight -
							sprites[22].breakCount * MediaItem.lineStep >> 1);
				}

				drawItemList(g, startY, -1);

				sprites[22].drawScrolled(g, Config.screenWidth -
						sprites[22].maxLineWidth >> 1, menuY + startY,
						sprites[22].maxLineWidth, true);

				drawSoftKeys(g, 9, 10);

				needsRepaint = false;
			}

			break;
		case 6:
			System.gc();

			// Drawn only when splash screens are enabled and both images load. Example: width 240
			// with a 100-pixel background needs 240 / 100 + 1 = 3 copies, using anchor 20, TOP |
			// LEFT.
			if ((!Config.noSplash) && ((backgroundImage =
					ImageCache.loadImage("bg", false)) != null) && ((splashImage =
							ImageCache.loadImage("logo", false)) != null))
			{

				byte bgCopies = (byte)(Config.screenWidth /
						backgroundImage.getWidth() + 1);

				for (byte copyIndex = 0; copyIndex < bgCopies; copyIndex = (byte)(copyIndex + 1))
				{
					g.drawImage(backgroundImage, copyIndex *
							backgroundImage.getWidth(), 0, 20);
				}

				logoSprite = new Sprite(splashImage,
						SpriteData.spriteRegions, SpriteData.spriteFrames);

				logoSprite.setFrame(0);
				textHeight = logoSprite.getFrameHeight(0);

				logoSprite.setPosition((short)(
						Config.screenWidth -
						logoSprite.getFrameWidth(0) >> 1),
						(short)(Config.screenHeight +
								textHeight >> 1));
				logoSprite.paint(g);
			}

			setScreen((byte) 7, null);

			return;
		case 7:
			// One loading stage per frame. The bar is 4 pixels high, 5 pixels above the bottom,
			// with 1-pixel side margins, and never shorter than 10%. Example: width 240 at 30%
			// gives 238 * 30 / 100 = 71 pixels.
			int progress = runLoadStep();

			if (!Config.noSplash) {
				if (backgroundImage != null) {
					byte bgCopies = (byte)(Config.screenWidth /

							backgroundImage.getWidth() + 1);
					for (byte copyIndex = 0; copyIndex < bgCopies; copyIndex = (byte)(copyIndex + 1))
					{
						g.drawImage(backgroundImage,
								copyIndex * backgroundImage.getWidth(),
								0, 20);
					}

				}

				if (logoSprite != null)
				{
					logoSprite.paint(g);
				}
			}
			else
			{
				g.setColor(49407);
				g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
			}

			progressX = 1;
			progressY = (short)(progressHeight = 4);
			progressY = (short)(progressY + 1);

			g.setColor(15240704);
			g.fillRect(progressX, Config.screenHeight -
					progressY, (Config.screenWidth - (progressX << 1))
					* (progress <= 10 ? 10 : progress) / 100, progressHeight);

			// When loading is done, the animation and text item 34 are drawn above the bar.
			if (progress == 100) {
				if (progressSprite != null) {
					Game.level.animation.paint(g);

					progressSprite.paint(g);
				}

				KeyState.reset();

				sprites[34].drawCentered(g, Config.screenWidth -
						sprites[34].width >> 1, Config.screenHeight -
						progressY - MediaItem.lineHeight);

				return;
			}

			break;
		case 8:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawItemList(g, 0, -1);

				mainMenu.paint(g);

				drawSoftKeys(g, 7, 6);

				needsRepaint = false;
			}

			break;
		case 9:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawItemList(g, 0, -1);

				shopMenu.paint(g);

				drawSoftKeys(g, 7, 12);

				needsRepaint = false;
			}

			break;
		case 10:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawItemList(g, 0, -1);

				sprites[4].drawCentered(g, -199, menuY);

				helpMenu.paint(g);

				drawSoftKeys(g, 2, 3);

				needsRepaint = false;
			}

			break;
		case 12:
			sceneManager.paint(g);

			return;
		case 13:
			g.setColor(255);
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

			g.setColor(16777215);

			g.drawString(ImageCache.lastError, 1, 1, 0);
			g.drawString("[0] - exit", 5, Config.screenHeight - 20, 0);

			return;
		// Lays out and centers messageLabel the same way state 5 does. In state 16 it then marks
		// the message as shown so update state 16 can start the send.
		case 14:
		case 16:
			Game.paintWorld(g);

			if (messageLabel.maxLineWidth == 0) {
				messageLabel.layout(Config.screenWidth -
						itemWidth * 2 -
						MediaItem.spaceWidth -
						margin * 2, Config.screenHeight -
						menuY - footerHeight);

				messageLabel.layout(messageLabel.maxLineWidth, Config.screenHeight -
						menuY - footerHeight);
			}

			int contentStart = 0;

			if (messageLabel.breakCount * MediaItem.lineStep < Config.screenHeight -
					menuY - footerHeight) {
				contentStart = (short)(Config.screenHeight -
						menuY - footerHeight -
						messageLabel.breakCount * MediaItem.lineStep >> 1);
			}

			drawItemList(g, contentStart, -1);

			messageLabel.drawScrolled(g, Config.screenWidth -
					messageLabel.maxLineWidth >> 1, menuY + contentStart,
					messageLabel.maxLineWidth, true);

			drawSoftKeys(g, -1, 13);

			if (screenState == 16)
				bonusReady = true;
			break;
		case 15:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawItemList(g, 0, -1);

				leftLabel.drawCentered(g, -199, menuY);
				rightLabel.draw(g, itemWidth + MediaItem.spaceWidth, menuY + MediaItem.lineStep +
						(MediaItem.lineStep >> 1), true);

				drawSoftKeys(g, showingBonus ? 26 : -1, 8);

				needsRepaint = false;
			}

			break;
		case 17:
			Game.paintWorld(g);

			drawItemList(g, 0, -1);

			GameController.paint(g);

			return;
		case 18:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawItemList(g, 0, -1);

				sprites[3].drawCentered(g, -199, menuY);

				settingsMenu.paint(g);

				drawSoftKeys(g, 7, 8);

				needsRepaint = false;
			}

			break;
		case 19:
			if (needsRepaint)
			{
				Game.paintWorld(g);

				// Laid out only once, in a single pass, then centered like the other text screens.
				if (sprites[255].maxLineWidth == 0)
				{
					sprites[255].layout(Config.screenWidth -
							itemWidth * 2 -
							MediaItem.spaceWidth -
							margin * 2, Config.screenHeight -
							menuY - footerHeight);
				}

				int offsetY = 0;

				if (sprites[255].breakCount * MediaItem.lineStep
						< Config.screenHeight - menuY - footerHeight)
				{
					offsetY = (short)(Config.screenHeight -
							menuY - footerHeight -
							sprites[255].breakCount * MediaItem.lineStep >> 1);
				}

				drawItemList(g, offsetY, -1);

				sprites[255].draw(g, itemWidth + MediaItem.spaceWidth, menuY + offsetY, true);

				drawSoftKeys(g, 9, 10);

				needsRepaint = false;
			}

			break;
		case 20:
			Game.paintWorld(g);

			drawItemList(g, 0, -1);

			sprites[109].drawCentered(g, -199, menuY);

			// Shows the balance left of center and the reward of the highlighted entry right of
			// center: 10 for code entry, otherwise that option's bonus.
			MediaItem scoreLabel = new MediaItem(formatPoints(coins));
			scoreLabel.drawCentered(g, (Config.screenWidth >> 1) -
					scoreLabel.width - MediaItem.spaceWidth, menuY + MediaItem.lineStep);

			short reward = (short)(upgradeMenu.focusIndex == maxUpgradeIndex ?
					10 : bonusValues[upgradeMenu.focusIndex]);

			MediaItem.drawText(g, "+ " + formatPoints(reward), Config.screenWidth >> 1,
					menuY + MediaItem.lineStep);

			upgradeMenu.paint(g);

			drawSoftKeys(g, 7, 12);

			return;
		case 21:
			Game.paintWorld(g);

			drawItemList(g, 0, -1);

			popupLabel.drawScrolled(g, Config.screenWidth -
					popupLabel.maxLineWidth >> 1, popupY,
					popupLabel.maxLineWidth, true);

			drawSoftKeys(g, 9, 10);

			return;
		case 109:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawItemList(g, 0, -1);

				sprites[5].drawCentered(g, -199, menuY);

				bonusMenu.paint(g);

				drawSoftKeys(g, 7, 8);

				needsRepaint = false;
			}

			break;
		case 110:
			Game.paintWorld(g);
			drawItemList(g, 0, -1);
			sprites[30].drawScrolled(g, Config.screenWidth -
					sprites[30].maxLineWidth >> 1, popupTop,
					sprites[30].maxLineWidth, true);

			// The field sits one line below menuTop. The on-screen keyboard overlay is added while
			// the field is in shift mode.
			codeInput.paintField(g, inputX, menuTop +
					MediaItem.lineStep, true);

			drawSoftKeys(g, 13, 12);

			if (MultiTapField.isShift()) {
				codeInput.paintKeyboard(g, menuTop +
						MediaItem.lineStep);
			}

			break;
		case 111:
		case 112:
			if (!needsRepaint) {
				break;
			}
			Game.paintWorld(g);

			drawItemList(g, 0, -1);

			sprites[113].drawCentered(g, -199, menuY + 16);

			// The balance text is laid out once, leaving room for the title line and 32 pixels of
			// spacing.
			if (balanceLabel.breakCount <= 0) {
				balanceLabel.layout(Config.screenWidth -
						itemWidth * 2 -
						MediaItem.spaceWidth -
						margin * 2, Config.screenHeight -
						menuY - footerHeight - 32 - MediaItem.lineHeight);
			}

			balanceLabel.draw(g, Config.screenWidth -
					balanceLabel.maxLineWidth >> 1, menuY +
					MediaItem.lineHeight * 3 / 2 + 16, true);

			drawSoftKeys(g, 9, 10);

			needsRepaint = false;
			break;
		}
	}

	/**
	 * Draws up to two soft key buttons, each a frame 5 cap, enough frame 6 tiles for the label,
	 * and a mirrored cap. An index of -1 leaves that button out. Example: a 37-pixel label with
	 * 8-pixel tiles uses 37 / 8 + 1 = 5 tiles, 40 pixels.
	 */
	public static void drawSoftKeys(Graphics g, int leftSoftkeySprite, int rightSoftkeySprite)
	{
		int softkeyX = 0;
		int softkeyY = Config.screenHeight - MediaItem.lineHeight -
				(spriteSheet.getFrameHeight(5) - MediaItem.lineHeight >> 1) -
				bottomMargin;
		int leftSoftkeyEnd = 0;
		if (leftSoftkeySprite >= 0) {
			softkeyX = margin + spriteSheet.getFrameWidth(5);
			if (Config.noSoftkeys) {
				// Without soft keys, "*:" is drawn first and the button starts where drawCentered
				// reports the label ended.
				softkeyX = starLabel.drawCentered(g, softkeyX, softkeyY);
			}
			spriteSheet.setFrame(5);
			spriteSheet.transform = 0;
			spriteSheet.setPosition((short)margin,
					(short)(Config.screenHeight -
							spriteSheet.getFrameHeight(5) -
							bottomMargin));

			spriteSheet.paint(g);
			spriteSheet.setFrame(6);
			spriteSheet.transform = 0;

			byte softkeyWidth = (byte)spriteSheet.getFrameWidth(6);

			byte widthCount = (byte)(sprites[leftSoftkeySprite].width / softkeyWidth + 1);

			for (byte countIndex = 0; countIndex < widthCount; countIndex = (byte)(countIndex + 1))
			{
				spriteSheet.setPosition((short)(softkeyX + countIndex * softkeyWidth),
						(short)(Config.screenHeight -
								spriteSheet.getFrameHeight(5) -
								bottomMargin));

				spriteSheet.paint(g);
			}

			spriteSheet.setFrame(5);
			spriteSheet.transform = 2;
			leftSoftkeyEnd = softkeyX + widthCount * softkeyWidth +
					spriteSheet.getFrameWidth(5);

			spriteSheet.setPosition((short)leftSoftkeyEnd,
					(short)(Config.screenHeight -
							spriteSheet.getFrameHeight(5) -
							bottomMargin));

			spriteSheet.paint(g);
			sprites[leftSoftkeySprite].drawCentered(g, softkeyX +
					(widthCount * softkeyWidth - sprites[leftSoftkeySprite].width >> 1),
					softkeyY);
		}

		if (rightSoftkeySprite >= 0) {
			byte softkeyWidth = (byte)spriteSheet.getFrameWidth(6);
			byte widthCount = (byte)(sprites[rightSoftkeySprite].width / softkeyWidth + 1);
			// The right button is placed from the right edge, reserving space for "#:" when that
			// is drawn.
			softkeyX = Config.screenWidth -
					(widthCount * softkeyWidth + 2 *
							spriteSheet.getFrameWidth(5) +
							(Config.noSoftkeys ? hashLabel.width : 0)) -
							margin;

			if (Config.noSoftkeys) {
				softkeyX = hashLabel.drawCentered(g, softkeyX, softkeyY);
			}
			spriteSheet.setFrame(5);
			spriteSheet.transform = 0;
			spriteSheet.setPosition((short)softkeyX,
					(short)(Config.screenHeight -
							spriteSheet.getFrameHeight(5) -
							bottomMargin));

			spriteSheet.paint(g);
			spriteSheet.setFrame(6);
			spriteSheet.transform = 0;
			for (byte countIndex = 0; countIndex < widthCount; countIndex = (byte)(countIndex + 1))
			{
				spriteSheet.setPosition((short)(softkeyX + spriteSheet.getFrameWidth(5) + countIndex * softkeyWidth),
						(short)(Config.screenHeight -
								spriteSheet.getFrameHeight(5) -
								bottomMargin));

				spriteSheet.paint(g);
			}

			spriteSheet.setFrame(5);
			spriteSheet.transform = 2;
			spriteSheet.setPosition((short)(softkeyX + widthCount * softkeyWidth + 2 *
					spriteSheet.getFrameWidth(5)),
					(short)(Config.screenHeight -
							spriteSheet.getFrameHeight(5) -
							bottomMargin));

			spriteSheet.paint(g);
			sprites[rightSoftkeySprite].drawCentered(g, softkeyX + spriteSheet.getFrameWidth(5) +
					(widthCount *
							softkeyWidth -
							sprites[rightSoftkeySprite].width >> 1),
							softkeyY);
		}

		// a tap on a soft key acts like pressing that key
		if ((Config.touchEnabled) && (KeyState.pointerMode == 2) &&
				(KeyState.pointerY > softkeyY) && (KeyState.pointerY < softkeyY + MediaItem.lineStep))
		{
			// A tap left of the end of the left button or right of the start of the right button
			// acts as that soft key. pointerMode is cleared so the tap counts once.
			if ((leftSoftkeySprite >= 0) && (KeyState.pointerX < leftSoftkeyEnd))
			{
				KeyState.pointerMode = 0;

				KeyState.setKey(Config.softkey1Code, true);
			}
			else if ((rightSoftkeySprite >= 0) && (KeyState.pointerX > softkeyX))
			{
				KeyState.pointerMode = 0;

				KeyState.setKey(Config.softkey2Code, true);
			}
		}
	}

	/**
	 * Reads a resource of short arrays and turns each array into one text item at the same index.
	 * readShortArrays returns null on a read error, so data.length then throws and this still
	 * returns false.
	 */
	private static boolean loadResource(String name)
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(Midlet.getResource("/res/" + name));

			short[][] data = readShortArrays(stream);

			stream.close();

			sprites = new MediaItem[data.length];

			for (int itemIndex = sprites.length; --itemIndex >= 0;)
			{
				sprites[itemIndex] = new MediaItem(data[itemIndex]);
			}

			System.gc();

			return true;
		}
		catch (Exception e) {
			System.out.println("error: " + e);
		}

		return false;
	}

	/**
	 * Format: a short count, then for each array a short length followed by that many shorts, in
	 * DataInputStream byte order. Any exception, including a negative size, yields null.
	 */
	private static short[][] readShortArrays(DataInputStream stream)
	{
		short[][] result = (short[][])null;
		try
		{
			short count = stream.readShort();
			result = new short[count][];

			for (int i = 0; i < result.length; i++)
			{
				short length = stream.readShort();
				result[i] = new short[length];

				for (int j = 0; j < length; j++)
				{
					result[i][j] = stream.readShort();
				}
			}
		}
		catch (Exception e) {
			System.out.println("error: " + e);

			result = (short[][])null;
		}

		return result;
	}

	/**
	 * Writes format version 2, then the fields in a fixed order that loadState must mirror.
	 * Game.saveState follows, then the codes, each as a length byte and its bytes in the default
	 * encoding.
	 */
	public static void saveState(DataOutputStream stream) throws IOException
	{
		stream.writeByte(2);

		stream.writeByte(Config.languageIndex);

		stream.writeShort(coins);

		stream.writeByte(playerLevel);

		stream.writeBoolean(paused);
		stream.writeBoolean(hasBonus);
		stream.writeBoolean(muted);

		stream.writeBoolean(Config.debugFlag);
		stream.writeBoolean(Config.reservedFlag);
		stream.writeBoolean(Config.vibrate);
		stream.writeBoolean(Config.spareFlag);

		stream.writeBoolean(Config.shadows);

		stream.writeBoolean(timeExpired);
		stream.writeBoolean(isNewGame);
		stream.writeBoolean(isEnabled);

		if (lastTickTime == 0L) {
			lastTickTime = System.currentTimeMillis();
		}

		stream.writeLong(lastTickTime);
		stream.writeLong(expiryTime);

		Game.saveState(stream);

		stream.writeShort(codeCount);

		for (int codeIndex = 0; codeIndex < codeCount; codeIndex++) {
			byte[] codeBytes = enteredCodes[codeIndex].getBytes();
			stream.writeByte(codeBytes.length);
			stream.write(codeBytes);
		}
	}

	public static void loadState(DataInputStream stream) throws Exception
	{
		// Older formats are handled by version: 0 has no shadows flag, which defaults to true, and
		// versions below 2 have no codes, so the stored codes stay as they are.
		byte version = stream.readByte();

		Config.languageIndex = stream.readByte();

		coins = stream.readShort();

		playerLevel = stream.readByte();

		paused = stream.readBoolean();
		hasBonus = stream.readBoolean();
		muted = stream.readBoolean();

		Config.debugFlag = stream.readBoolean();
		Config.reservedFlag = stream.readBoolean();
		Config.vibrate = stream.readBoolean();
		Config.spareFlag = stream.readBoolean();

		// format version 0 has no shadows flag
		if (version == 0) {
			Config.shadows = true;
		} else {
			Config.shadows = stream.readBoolean();
		}
		timeExpired = stream.readBoolean();
		isNewGame = stream.readBoolean();
		isEnabled = stream.readBoolean();

		lastTickTime = stream.readLong();

		if (lastTickTime == 0L) {
			lastTickTime = System.currentTimeMillis();
		}

		expiryTime = stream.readLong();

		// The game part sits in the middle of the record, so it must consume exactly what
		// Game.saveState wrote for that version.
		Game.loadState(stream, version);

		if (version >= 2) {
			codeCount = stream.readShort();
			for (int codeIndex = 0; codeIndex < codeCount; codeIndex++)
			{
				byte[] codeBytes = new byte[stream.readByte()];
				stream.read(codeBytes, 0, codeBytes.length);

				enteredCodes[codeIndex] = new String(codeBytes);
			}
		}
	}

	public static int currentLevel() {
		return Game.computeScore();
	}

	/**
	 * Stops playback only when sounds have been loaded.
	 */
	public static void disconnectIfActive()
	{
		if (SoundPlayer.loaded)
		{
			netClient.stopPlayer();
		}
	}

	/**
	 * In the game the main menu cursor returns to the top. Elsewhere music restarts when enabled,
	 * except on purchase and message screens with no saved screen pending.
	 */
	public static void refreshScreen()
	{
		needsRepaint = true;

		if (screenState == 12)
		{
			mainMenu.focusRow(0);
		}
		else if (((screenState != 21) && (screenState != 20) && (screenState != 16) &&
				(screenState != 108) && (screenState != 14) && (screenState != 14) &&
				(screenState != 112) && (screenState != 111) && (screenState != 110)
				) || (savedScreen >= 0))
		{
			if (Config.reservedFlag)
				netClient.play(0, -1);
		}
	}

	/**
	 * Saves the records and whichever mini or bonus game is active, then releases the player.
	 */
	public static void shutdown()
	{
		GameController.saveRecords(false);

		if (Game.miniGame != null)
		{
			MiniGame.saveState();
		}
		else if (Game.bonusGame != null)
		{
			GameCore.saveGame();
		}

		netClient.release();
	}

	/**
	 * Remembers the current screen, builds text item 114 followed by the missing amount, and
	 * centers it vertically. layout returns the line count. Example: 3 lines of 18 on a 320-pixel
	 * screen give popupY = (320 - 54) / 2 = 133.
	 */
	public static void showPurchaseMessage(short cost) {
		savedScreen = screenState;
		savedMenu = currentMenu;

		popupLabel = new MediaItem("");

		popupLabel.append2(sprites[114]);
		popupLabel.append2(new MediaItem(" " + formatPoints(cost - coins)));

		popupY = popupLabel.layout(Config.screenWidth -
				(MediaItem.spaceWidth << 2), 0);

		popupY *= MediaItem.lineStep;

		popupY = Config.screenHeight - popupY >> 1;

		// Set directly, so previousScreen keeps its value and shared navigation stops while the
		// popup is shown.
		screenState = 21;

		currentMenu = null;
	}

	/**
	 * Restores the saved screen and runs updateScreen at once with select pressed, so that screen
	 * acts on its selection again. Example: returning to state 111 retries the 64-coin purchase
	 * with the new balance.
	 */
	private static void applySavedScreen() {
		if (savedScreen != -1) {
			KeyState.select = true;
			setScreen(savedScreen, savedMenu);
			savedScreen = -1;
			savedMenu = null;

			updateScreen();
		}
	}

	/**
	 * Example: 5 with pointScale 100 gives 500 and "5.00 cr"; 7 with pointScale 1 gives "0.07 cr".
	 * The hundredths are padded to two digits.
	 */
	public static String formatPoints(int score) {
		score *= pointScale;
		return "" + (currencySuffixFirst ? "" : currencySuffix) +
				(score / 100) + "." +
				(score % 100 < 10 ? "0" : "") + (score % 100) +
				(currencySuffixFirst ? currencySuffix : "");
	}

	/**
	 * Lays out the prompt in two passes, then places it just above a centered field if it fits.
	 * Otherwise the prompt starts at y = 2 with the field below it. Example: 3 lines of 18 on 320
	 * pixels gives menuTop 151 and popupTop 97.
	 */
	private static void layoutCodeMenu() {
		sprites[30].layout(Config.screenWidth -
				itemWidth * 2 -
				MediaItem.spaceWidth * 2 - 4, 0);
		int availableHeight = sprites[30].layout(
				sprites[30].maxLineWidth, 0) *
				MediaItem.lineStep;
		if ((Config.screenHeight >> 1) - (MediaItem.lineStep >> 1) >=
				availableHeight) {
			menuTop = (Config.screenHeight >> 1) - (MediaItem.lineStep >> 1);
			popupTop = menuTop - availableHeight;
		} else {
			popupTop = 2;
			menuTop = popupTop + availableHeight;
		}
		setScreen((byte) 110, null);
	}

	/**
	 * The body is laid out to the panel width and to the height left after the title. State 15
	 * draws it one and a half lines below menuY.
	 */
	private static void showMessageBox(MediaItem left, MediaItem right)
	{
		leftLabel = left;
		rightLabel = right;
		rightLabel.layout(Config.screenWidth - itemWidth * 2 - MediaItem.spaceWidth * 2 -
				margin * 2, Config.screenHeight - menuY - footerHeight - MediaItem.lineStep - (
						MediaItem.lineStep >> 1));

		setScreen((byte) 15, null);

		needsRepaint = true;
	}

	/**
	 * Changes the navigation target without touching screenState or the previous-screen history.
	 * It returns its argument.
	 */
	public static Menu setCurrentMenu(Menu menu) {
		currentMenu = menu;

		return menu;
	}
}
