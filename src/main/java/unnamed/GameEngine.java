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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class GameEngine {
	public static String serverUrl = "http://ratings.example:8080/ratings";
	public static boolean initialized = false;
	public static boolean gameStarted = false;
	public static boolean mazeSaved = false;
	public static boolean match3Saved = false;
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
	 * Names of application properties that initApp copies into Config. A missing or empty
	 * property leaves the Config default in place.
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
	 * Created in initApp. It is loaded, played and stopped according to Config.soundEnabled and
	 * Config.musicEnabled.
	 */
	public static SoundPlayer soundPlayer = null;

	public static boolean objectSoundLooping = false;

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
	public static boolean currencySuffixAfter = true;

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
	public static int scrollPointerY = 0;

	/**
	 * Progress bar geometry, set on each frame of paint state 7.
	 */
	public static short progressX;
	public static short progressY;
	public static short progressHeight;

	/**
	 * Title and body of the message box in state 15. Both are set by showMessageBox.
	 */
	public static MediaItem boxTitle = null;

	public static MediaItem boxText = null;

	/**
	 * Derived in load step 70 from the frame sizes of the gui sheet. Paint code uses them to size
	 * text areas inside the panel drawn by drawPanel.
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

	public static Menu languageMenu = null;

	public static Menu mainMenu = null;

	private static Menu exitMenu = null;

	private static Menu settingsMenu = null;

	private static Menu helpMenu = null;

	public static Menu bonusMenu = null;

	/**
	 * Localized text items loaded from texts_<language>.bin. The rest of the class reads them by
	 * fixed index, so the resource must keep that order.
	 */
	public static MediaItem[] texts = null;

	/**
	 * Created only when Config.noSoftkeys is set. drawSoftKeys reads them only in that case.
	 */
	public static MediaItem starLabel = null;
	public static MediaItem hashLabel = null;

	/**
	 * Frame sheet cut from the "gui" image. drawPanel and drawSoftKeys change its frame,
	 * transform, frame size and position for every piece, so each draw sets all of these before
	 * painting.
	 */
	public static Sprite spriteSheet = null;

	/**
	 * Frame tables passed to the Sprite constructor together with the gui image in load step 70.
	 */
	public static short[][] guiFrameRects = null;
	public static short[][][] guiFrameData = null;

	/**
	 * Loaded in paint state 6 and released in update state 6/7 once the player leaves the loading
	 * screen.
	 */
	public static Image backgroundImage = null;

	public static Image splashImage = null;

	/**
	 * Frame 0 of this sprite is drawn on the loading screen. Its height sets logoHeight.
	 */
	public static Sprite logoSprite = null;

	/**
	 * Animated ball that animateLoadingScreen moves across the finished loading screen. A null
	 * value tells animateLoadingScreen to set it up.
	 */
	public static Sprite ballSprite = null;

	/**
	 * Position in hundredths of a pixel, so a fraction of a pixel carries over between frames;
	 * ballX / 100 is the pixel x.
	 */
	public static int ballX = 0;

	public static int ballY = 0;
	/**
	 * Signed speed along x. 0 means the path is paused while a fly-by animation plays up to a set
	 * frame.
	 */
	public static int ballVelocity = 0;
	/**
	 * In paths 1 and 3, true during the first leg toward the center and false for the leg that
	 * leaves the screen.
	 */
	public static boolean ballFirstLeg = true;

	/**
	 * Time of the last position update. The next step moves by the time elapsed since then.
	 */
	public static long ballTime = 0L;

	/**
	 * Height of logo frame 0. It is used to center the logo and the loading animation vertically.
	 */
	public static short logoHeight = 0;

	/**
	 * 0 is idle; 1 to 3 are the three paths that animateLoadingScreen picks at random.
	 */
	public static byte ballPath = 0;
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

		if (((str = Midlet.instance.getAppProperty("MIDlet-Version")) != null)
				&& (str.length() > 0)) {
			version = str;
		} else {
			version = "?.?.?";
		}

		if (((str = Midlet.instance.getAppProperty(linkPropertyName)) != null)
				&& (str.length() > 0)) {
			Config.siteUrl = str;
		}

		if (((str = Midlet.instance.getAppProperty(numberPropertyName)) != null)
				&& (str.length() > 0)) {
			Config.supportPhone = str;
		}

		if (((str = Midlet.instance.getAppProperty(gamesPropertyName)) != null)
				&& (str.length() > 0)) {
			Config.portalUrl = str;
		}

		soundPlayer = new SoundPlayer();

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
							Config.cutObject ? Config.cutImageNames
									: Config.imageNames, false) == 100) {
				step = 40;
				loadStep = 40;
			} else {
				step = 20 + ImageCache.cacheIndex * 20
						/ (Config.cutObject ? Config.cutImageNames.length
								: Config.imageNames.length);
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
			if (!loadTexts("texts_" + Config.getLanguage() + ".bin")) {
				ImageCache.showError("No lang: " + Config.getLanguage());
				Config.languageIndex = -1;
			} else {
				// Text item 37 is the body of bonus menu entry 3. It gets the version and then
				// text item 38 appended.
				texts[37].append(new MediaItem(version + " ^"));
				texts[37].append(texts[38]);

				// Text item 30 is the prompt above the code field in state 110. It ends with the
				// support number.
				texts[30].append(new MediaItem(" " + Config.supportPhone));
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
			// The first entry shows item 0 or item 1 depending on gameStarted. Update state 8 maps
			// cursor 0 to 7 in this order: play, upgrade menu, state 17, settings, help box, URL,
			// bonus menu, shop menu.
			MediaItem[] items = {
					gameStarted ? texts[0] : texts[1],
					texts[109], texts[2], texts[3], texts[4],
					texts[24], texts[5], texts[6] };

			mainMenu = new Menu(items);
			mainMenu.setOffset(-1, -2);
			mainMenu.focusRow(0);

			MediaItem[] itemArr = { texts[9], texts[10] };

			exitMenu = new Menu(itemArr);
			exitMenu.setOffset(-1, -2);

			itemArr = new MediaItem[] { texts[18], texts[19], texts[23],
					texts[25], texts[270], texts[266] };

			// The settings rows use option 0 for "on". Each row is set as flag ? 0 : 1, and update
			// state 18 reads cycleOption(...) == 0 back as the flag.
			settingsMenu = new Menu(itemArr);
			settingsMenu.setOffset(-1, -2);

			itemArr = new MediaItem[] { texts[20], texts[21] };
			settingsMenu.setOptions(0, itemArr);
			settingsMenu.selectOption(0, Config.soundEnabled ? 0 : 1);

			itemArr = new MediaItem[] { texts[20], texts[21] };
			settingsMenu.setOptions(1, itemArr);
			settingsMenu.selectOption(1, Config.musicEnabled ? 0 : 1);

			itemArr = new MediaItem[] { texts[20], texts[21] };
			settingsMenu.setOptions(2, itemArr);
			settingsMenu.selectOption(2, Config.vibrate ? 0 : 1);

			// The language row lists Config.languages by name. Its option index is
			// Config.languageIndex.
			itemArr = new MediaItem[Config.languages.length];

			for (int itemIndex = 0; itemIndex < Config.languages.length; itemIndex++)
				itemArr[itemIndex] = new MediaItem(Config.languages[itemIndex]);

			settingsMenu.setOptions(3, itemArr);
			settingsMenu.selectOption(3, Config.languageIndex);

			itemArr = new MediaItem[] { texts[271], texts[272] };
			settingsMenu.setOptions(4, itemArr);
			settingsMenu.selectOption(4, Config.startWithMenu ? 0 : 1);

			itemArr = new MediaItem[] { texts[14], texts[15], texts[16],
					texts[17] };

			bonusMenu = new Menu(itemArr);
			bonusMenu.setOffset(-1, -2);

			// The code entry item (text item 110) is offered only while a code slot is free. With
			// all three codes used the menu has three entries, so the cursor never reaches
			// maxUpgradeIndex.
			if (codeCount < enteredCodes.length) {
				itemArr = new MediaItem[] { new MediaItem(SmsSender.prices[0]),
						new MediaItem(SmsSender.prices[1]),
						new MediaItem(SmsSender.prices[2]), texts[110] };
			} else {
				itemArr = new MediaItem[] { new MediaItem(SmsSender.prices[0]),
						new MediaItem(SmsSender.prices[1]),
						new MediaItem(SmsSender.prices[2]) };
			}
			upgradeMenu = new Menu(itemArr);
			upgradeMenu.setHeader(texts[44]);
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
			spriteSheet = new Sprite(spriteImage, guiFrameRects, guiFrameData);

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
	 * After this, update state 8 treats the first main menu entry as resume, which calls
	 * continueGame instead.
	 */
	private static void startNewGame() {
		gameStarted = true;

		if (Config.musicEnabled) {
			soundPlayer.stopPlayer();
		}

		Game.newGame();
	}

	private static void continueGame() {
		if (Config.musicEnabled) {
			soundPlayer.stopPlayer();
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
				languageMenu = new Menu(items);
				languageMenu.setOffset(-1, -2);

				setScreen((byte) 4, languageMenu);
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
				Config.languageIndex = (byte) languageMenu.focusIndex;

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
			// track 0 looping. Either way, when startWithMenu is off and a game is started the game
			// resumes directly; otherwise the main menu opens.
			if (KeyState.back) {
				KeyState.back = false;

				Config.soundEnabled = false;
				Config.musicEnabled = false;

				settingsMenu.selectOption(0, Config.soundEnabled ? 0 : 1);
				settingsMenu.selectOption(1, Config.musicEnabled ? 0 : 1);

				if ((!Config.startWithMenu) && gameStarted) {
					continueGame();

					setScreen((byte) 12, null);
				} else {
					setScreen((byte) 8, mainMenu);
				}
			} else if (KeyState.select) {
				KeyState.select = false;

				Config.soundEnabled = true;
				Config.musicEnabled = true;

				settingsMenu.selectOption(0, Config.soundEnabled ? 0 : 1);
				settingsMenu.selectOption(1, Config.musicEnabled ? 0 : 1);

				soundPlayer.load(Config.soundNames, Config.useManyPlayers,
						Config.useThread, Config.useResetPos,
						Config.enableStop);

				soundPlayer.play(0, -1);

				if ((!Config.startWithMenu) && gameStarted) {
					continueGame();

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
				animateLoadingScreen();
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
					Game.camera.scrollX = (Game.cursorX - (Game.camera.viewWidth >> 1));
					Game.camera.scrollY = (Game.cursorY - (Game.camera.viewHeight >> 1));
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
					// If a game is started it resumes. Otherwise a new game starts, and the main
					// menu is rebuilt with item 0 as its first entry so that entry resumes next
					// time.
					if (gameStarted) {
						continueGame();

						setScreen((byte) 12, null);
					} else {
						startNewGame();

						setScreen((byte) 12, null);

						MediaItem[] items = { texts[0], texts[109],
								texts[2], texts[3], texts[4],
								texts[24], texts[5], texts[6] };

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
					showMessageBox(texts[4], texts[39]);
					break;
				case 5:
					setScreen((byte) 8, mainMenu);

					// A true result from openUrl ends the main loop; otherwise the menu is only
					// redrawn.
					if (Midlet.openUrl(Config.portalUrl)) {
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
					setScreen((byte) 9, exitMenu);
					exitMenu.setHeader(texts[11]);
					exitMenu.setOffset(-1, -2);
				}
			} else if (KeyState.back) {
				KeyState.back = false;

				setScreen((byte) 9, exitMenu);
				exitMenu.setHeader(texts[11]);
				exitMenu.setOffset(-1, -2);
			}

			break;
		case 9:
			if (selectAction) {
				if (exitMenu.focusIndex == 0)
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
			if (KeyState.lastKey == Canvas.KEY_NUM0)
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
				boxText.scroll(false);
			}
			else if (KeyState.down)
			{
				needsRepaint = true;
				boxText.scroll(true);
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
								messageLabel = texts[112];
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
										messageLabel = texts[112];
									} else {
										messageLabel = texts[29];
									}
								} else {
									messageLabel = texts[29];
								}

								// Copying isFree makes a code sent from the upgrade menu return to
								// the saved screen once its message closes.
								isBuying = isFree;

								codeInput.setText(currentCode);
							}
						} else {
							messageLabel = texts[28];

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
				new Thread(runnable).start();
			}
			break;
		case 18:
			if (selectAction)
				switch (settingsMenu.focusIndex)
				{
				case 0:
					// Turning this on loads the sound set if it is not loaded yet.
					Config.soundEnabled = settingsMenu.cycleOption(0) == 0;

					if ((Config.soundEnabled) && (!SoundPlayer.loaded)) {
						soundPlayer.load(Config.soundNames,
								Config.useManyPlayers, Config.useThread,
								Config.useResetPos, Config.enableStop);
					}

					break;
				case 1:
					// Turning music on loads sounds if needed and restarts track 0, stopping any
					// current playback first when soundEnabled is set. Turning it off stops the
					// player.
					Config.musicEnabled = (settingsMenu.cycleOption(1) == 0);

					if (Config.musicEnabled)
					{
						if (!SoundPlayer.loaded) {
							soundPlayer.load(Config.soundNames,
									Config.useManyPlayers, Config.useThread,
									Config.useResetPos, Config.enableStop);
						}

						if (Config.soundEnabled)
						{
							soundPlayer.stopPlayer();
						}

						soundPlayer.play(0, -1);
					} else if (soundPlayer != null)
					{
						soundPlayer.stopPlayer();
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
					Config.startWithMenu = (settingsMenu.cycleOption(4) == 0);

					break;
				case 5:
					setScreen((byte) 19, null);

					exitMenu.setOffset(-1, -2);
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
			// Confirming starts a new game the same way as main menu entry 0 does when no game is
			// started.
			if (KeyState.select) {
				KeyState.reset();
				startNewGame();
				mainMenu = new Menu(new MediaItem[] { texts[0], texts[109],
						texts[2], texts[3], texts[4], texts[24],
						texts[5], texts[6] });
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
				upgradeMenu.setHeader(texts[44]);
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
			messageLabel = texts[27];
			setScreen((byte) 16, null);
			break;
		case 109:
			if (selectAction) {
				KeyState.reset();
				// Entries 0, 1 and 3 open text boxes. Entry 2 opens code entry as a non-upgrade
				// flow, so isFree is false.
				switch (bonusMenu.focusIndex) {
				case 0:
					showMessageBox(texts[14], texts[35]);
					break;
				case 1:
					showMessageBox(texts[15], texts[36]);
					showingBonus = true;
					break;
				case 2:
					isFree = false;
					layoutCodeMenu();
					break;
				case 3:
					showMessageBox(texts[17], texts[37]);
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
			// Select submits the typed text as the SMS target with Config.siteUrl as content. A
			// select that arrives with key code 53 goes to the field instead. Back also goes to
			// the field when it carries the delete key code; any other back leaves.
			if ((KeyState.select) && (KeyState.lastKey != Canvas.KEY_NUM5)) {
				KeyState.select = false;
				isBuying = false;
				SmsSender.setTarget(codeInput.text, Config.siteUrl);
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

						messageLabel = texts[111];
						if ((Game.dialog != null) && (Game.dialog.menu != null)) {
							Game.dialog.menu.setRow(0, texts[0]);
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

					messageLabel = texts[111];
					if ((Game.dialog != null) && (Game.dialog.menu != null)) {
						Game.dialog.menu.setRow(0, texts[0]);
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
	private static void animateLoadingScreen() {
		if (ballSprite == null)
		{

			// Frames are squares the height of the image, anchored at the bottom-left. They start
			// off screen at (-128, -64) pixels, and the character animation starts idle at the
			// screen center.
			Image spriteImage = ImageCache.getCachedImage(PlaceableObject.spriteNames[28]);

			ballSprite = new Sprite(spriteImage, (short) spriteImage.getHeight(), (short) spriteImage.getHeight());

			ballSprite.setAnchor((short) 0, (short) spriteImage.getHeight());

			ballSprite.setSequence(new short[] { 0, 0, 1, 1, 2, 2 });

			ballX = -12800;
			ballY = -6400;
			ballTime = Midlet.frameStart;
			ballPath = 0;

			Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);

			Game.cat.animation.transform = 0;
			Game.cat.lastFrameTime = Midlet.frameStart;

			Game.cat.animation.setPosition((short) (Config.screenWidth >> 1), (short) (Config.screenHeight - logoHeight + 32 >> 1));
		}
		else
		{
			switch (ballPath)
			{
			case 0:
				// After 4 s idle, one of three paths is picked at random. Paths 1 and 2 start 256
				// pixels right or left of center, and path 3 starts 256 pixels left of center and
				// lower.
				if (Midlet.frameStart - ballTime > 4000L) {
					byte shuffle = (byte)(Math.abs(Game.random.nextInt()) % 3);

					if (shuffle == 0)
					{
						ballX = ((Config.screenWidth >> 1) + 256) * 100;
						ballY = -12160;
						ballTime = Midlet.frameStart;
						ballVelocity = -64;
						ballFirstLeg = true;
						ballPath = 1;
					} else if (shuffle == 1)
					{
						ballX = ((Config.screenWidth >> 1) - 256) * 100;
						ballY = -12800;
						ballTime = Midlet.frameStart;
						ballVelocity = 64;
						ballPath = 2;
					} else if (shuffle == 2)
					{
						ballX = ((Config.screenWidth >> 1) - 256) * 100;
						ballY = -14080;
						ballTime = Midlet.frameStart;
						ballVelocity = 64;
						ballFirstLeg = true;
						ballPath = 3;
					}

				}
				else if (Game.cat.animation.frameIndex == Game.cat.animation.sequence.length - 1)
				{
					// At the end of each idle cycle there is a 1 in 16 chance of a fidget, 1 in 16
					// of a look, and otherwise another idle cycle.
					byte shuffle = (byte)(Math.abs(Game.random.nextInt()) % 16);

					if (shuffle == 0)
					{
						Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.fidgetAltSequence : GameState.fidgetSequence);
					}
					else if (shuffle == 1)
					{
						Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.lookAltSequence : GameState.lookSequence);
					}
					else
					{
						Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
					}

				}

				break;
			case 1:
				if (ballVelocity < 0)
				{
					if (ballFirstLeg)
					{
						// x moves by elapsed ms × velocity / 4 hundredths and y by elapsed ×
						// velocity / 8. Example: 50 ms at -64 moves 8 pixels left and 4 pixels
						// down.
						ballX = (int)(ballX + (Midlet.frameStart - ballTime) * ballVelocity / 4L);

						ballY = (int)(ballY - (Midlet.frameStart - ballTime) * ballVelocity / 8L);

						ballTime = Midlet.frameStart;

						if (ballX / 100 <= Config.screenWidth >> 1)
						{
							ballVelocity = 0;
						}
					}
					else
					{
						// Second leg of path 1 (velocity -128): it moves left and up until 128
						// pixels past the left edge, then returns to idle.
						ballX = (int)(ballX + (Midlet.frameStart - ballTime) * ballVelocity / 4L);

						ballY = (int)(ballY + (Midlet.frameStart - ballTime) * ballVelocity / 6L);

						ballTime = Midlet.frameStart;

						if (ballX / 100 < -128)
						{
							ballVelocity = 0;
							ballPath = 0;

							Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

						if (Game.cat.animation.frameIndex == Game.cat.animation.sequence.length - 1)
						{
							Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

					}

				}
				else if (ballVelocity == 0)
				{
					// While paused, the fly-by animation plays until frame 15, then the second leg
					// starts.
					if ((Game.cat.animation.sequence != GameState.flyByRightAltSequence) && (Game.cat.animation.sequence != GameState.flyByRightSequence))
					{
						Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.flyByRightAltSequence : GameState.flyByRightSequence);
					}
					else if (Game.cat.animation.frameIndex == 15)
					{
						ballVelocity = -128;
						ballFirstLeg = false;
						ballTime = Midlet.frameStart;
					}
				}

				break;
			case 2:
				if (ballVelocity > 0)
				{
					ballX = (int)(ballX + (Midlet.frameStart - ballTime) * ballVelocity / 4L);

					ballY = (int)(ballY + (Midlet.frameStart - ballTime) * ballVelocity / 6L);

					ballTime = Midlet.frameStart;

					// Path 2 stops 64 pixels left of center, plays its fly-by animation to frame
					// 12, and then leaves to the left.
					if (ballX / 100 >= (Config.screenWidth >> 1) - 64)
					{
						ballVelocity = 0;
					}
				}
				else if (ballVelocity == 0)
				{
					if ((Game.cat.animation.sequence != GameState.flyByLeftAltSequence) && (Game.cat.animation.sequence != GameState.flyByLeftSequence))
					{
						Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.flyByLeftAltSequence : GameState.flyByLeftSequence);
					}
					else if (Game.cat.animation.frameIndex == 12)
					{
						ballVelocity = -128;
						ballTime = Midlet.frameStart;
					}
				}
				else
				{
					if (ballVelocity < 0)
					{
						ballX = (int)(ballX + (Midlet.frameStart - ballTime) * ballVelocity / 4L);

						ballY = (int)(ballY + (Midlet.frameStart - ballTime) * ballVelocity / 6L);

						ballTime = Midlet.frameStart;

						if (ballX / 100 < -128)
						{
							ballVelocity = 0;
							ballPath = 0;

							Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

						if (Game.cat.animation.frameIndex == Game.cat.animation.sequence.length - 1)
						{
							Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

					}

				}

				break;
			case 3:
				if (ballVelocity > 0)
				{
					if (ballFirstLeg)
					{
						ballX = (int)(ballX + (Midlet.frameStart - ballTime) * ballVelocity / 4L);

						ballY = (int)(ballY + (Midlet.frameStart - ballTime) * ballVelocity / 6L);

						ballTime = Midlet.frameStart;

						// Path 3 stops 32 pixels left of center, plays its animation to frame 61,
						// and then leaves to the right and up until 128 pixels past the right
						// edge.
						if (ballX / 100 >= (Config.screenWidth >> 1) - 32)
						{
							ballVelocity = 0;
						}
					}
					else
					{
						ballX = (int)(ballX + (Midlet.frameStart - ballTime) * ballVelocity / 4L);

						ballY = (int)(ballY - (Midlet.frameStart - ballTime) * ballVelocity / 8L);

						ballTime = Midlet.frameStart;

						if (ballX / 100 > Config.screenWidth + 128)
						{
							ballVelocity = 0;
							ballPath = 0;

							Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

						if (Game.cat.animation.frameIndex == Game.cat.animation.sequence.length - 1)
						{
							Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.idleAltSequence : GameState.idleSequence);
						}

					}

				}
				else if (ballVelocity == 0)
				{
					if ((Game.cat.animation.sequence != GameState.flyByLowAltSequence) && (Game.cat.animation.sequence != GameState.flyByLowSequence))
					{
						Game.cat.animation.setSequence(Game.cat.isAlternate ? GameState.flyByLowAltSequence : GameState.flyByLowSequence);
					}
					else if (Game.cat.animation.frameIndex == 61)
					{
						ballVelocity = 128;
						ballFirstLeg = false;
						ballTime = Midlet.frameStart;
					}

				}

				break;
			}

			// The y offset is relative to the same center line used for the character animation.
			ballSprite.setPosition((short)(ballX / 100), (short)((Config.screenHeight - logoHeight + 32 >> 1) + ballY / 100));

			// Both animations advance only after more than 83 ms. The moving sprite changes frame
			// only while it is moving.
			if (Midlet.frameStart - Game.cat.lastFrameTime > 83L)
			{
				Game.cat.animation.nextFrame();

				if (ballVelocity != 0)
				{
					ballSprite.nextFrame();
				}
				Game.cat.lastFrameTime = Midlet.frameStart;
			}
		}
	}

	/**
	 * Draws the framed panel from gui sheet pieces, inset contentY pixels from top and bottom. If
	 * the screen is too short for that inset, the inset is recomputed so the smallest panel is
	 * centered.
	 */
	public static void drawPanel(Graphics g, int contentY, int frame) {
		byte lineHeight = (byte)spriteSheet.getFrameHeight(0);
		byte bandRows;
		if (Config.screenHeight >= contentY * 2 + 16 +
				lineHeight +
				spriteSheet.getFrameHeight(6) +
				spriteSheet.getFrameHeight(1))
		{
			// Number of rows of band frames 8, 9 and 10 that fit. Example: height 320, inset 0,
			// frame 0 height 16, frame 4 height 8, frame 6 height 16, frame 8 height 10 gives (320
			// - 40) / 10 = 28 with no remainder.
			bandRows = (byte)((Config.screenHeight -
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

			bandRows = (byte)((Config.screenHeight -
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
		if (bandRows > 0)
		{
			if ((Config.screenWidth - 16 - nominalWidth * 2) % spriteSheet.frameWidth != 0)
			{
				columns = (byte)(columns + 1);
			}

			for (byte columnIndex = 0; columnIndex < columns - 1; columnIndex = (byte)(columnIndex + 1))
			{
				if (bandRows >= 1)
				{
					spriteSheet.setFrame(8);
					spriteSheet.setPosition((short)(nominalWidth + 8 + spriteSheet.frameWidth * columnIndex), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight));
					spriteSheet.paint(g);
				}

				if (bandRows >= 2)
				{
					spriteSheet.setFrame(9);
					spriteSheet.setPosition((short)(nominalWidth + 8 + spriteSheet.frameWidth * columnIndex), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 2));
					spriteSheet.paint(g);
				}

				if (bandRows >= 3)
				{
					spriteSheet.setFrame(10);
					spriteSheet.setPosition((short)(nominalWidth + 8 + spriteSheet.frameWidth * columnIndex), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 3));
					spriteSheet.paint(g);
				}

			}

			if (bandRows >= 1)
			{
				spriteSheet.setFrame(8);
				spriteSheet.setPosition((short)(Config.screenWidth - 8 - nominalWidth - spriteSheet.frameWidth), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight));
				spriteSheet.paint(g);
			}

			if (bandRows >= 2)
			{
				spriteSheet.setFrame(9);
				spriteSheet.setPosition((short)(Config.screenWidth - 8 - nominalWidth - spriteSheet.frameWidth), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 2));
				spriteSheet.paint(g);
			}

			if (bandRows >= 3)
			{
				spriteSheet.setFrame(10);
				spriteSheet.setPosition((short)(Config.screenWidth - 8 - nominalWidth - spriteSheet.frameWidth), (short)(lineHeight + contentY + 8 + spriteSheet.frameHeight * 3));
				spriteSheet.paint(g);
			}
		}

		// Below the bands the rest is filled with one color chosen by the band count. The index is
		// capped at 3 so the fill starts under the last band drawn.
		if ((gap != 0) || (bandRows >= 4))
		{
			byte index = bandRows;
			if (bandRows <= 1)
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
					// Centers the logo on the screen.
					g.drawImage(logoImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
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

				languageMenu.paint(g);

				needsRepaint = false;
			}

			break;
		case 5:
			if (needsRepaint)
			{
				if (splashImage != null)
				{
					g.drawImage(splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

					ImageCache.freeImage(splashImage);
					splashImage = null;
					System.gc();
				}

				Game.paintWorld(g);

				// Two layout passes: the first finds the widest line and the second lays out to
				// exactly that width.
				if (texts[22].maxLineWidth == 0) {
					texts[22].layout(Config.screenWidth -
							itemWidth * 2 -
							MediaItem.spaceWidth -
							margin * 2, Config.screenHeight -
							menuY - footerHeight);

					texts[22].layout(texts[22].maxLineWidth, Config.screenHeight -
							menuY - footerHeight);
				}

				int startY = 0;

				// Centers short text vertically in the panel. Example: space 320 - 28 - 34 = 258
				// and 5 lines of 18 give a top offset of (258 - 90) / 2 = 84.
				if (texts[22].breakCount * MediaItem.lineStep < Config.screenHeight -
						menuY -
						footerHeight) {
					startY = (short)(Config.screenHeight -
							menuY -
							footerHeight -
							texts[22].breakCount * MediaItem.lineStep >> 1);
				}

				drawPanel(g, startY, -1);

				texts[22].drawScrolled(g, Config.screenWidth -
						texts[22].maxLineWidth >> 1, menuY + startY,
						texts[22].maxLineWidth, true);

				drawSoftKeys(g, 9, 10);

				needsRepaint = false;
			}

			break;
		case 6:
			System.gc();

			// Drawn only when splash screens are enabled and both images load. Example: width 240
			// with a 100-pixel background needs 240 / 100 + 1 = 3 copies.
			if ((!Config.noSplash) && ((backgroundImage =
					ImageCache.loadImage("bg", false)) != null) && ((splashImage =
							ImageCache.loadImage("logo", false)) != null))
			{

				byte bgCopies = (byte)(Config.screenWidth /
						backgroundImage.getWidth() + 1);

				for (byte copyIndex = 0; copyIndex < bgCopies; copyIndex = (byte)(copyIndex + 1))
				{
					g.drawImage(backgroundImage, copyIndex *
							backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
				}

				logoSprite = new Sprite(splashImage,
						SpriteData.spriteRegions, SpriteData.spriteFrames);

				logoSprite.setFrame(0);
				logoHeight = logoSprite.getFrameHeight(0);

				logoSprite.setPosition((short)(
						Config.screenWidth -
						logoSprite.getFrameWidth(0) >> 1),
						(short)(Config.screenHeight +
								logoHeight >> 1));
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
								0, Graphics.TOP | Graphics.LEFT);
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
				if (ballSprite != null) {
					Game.cat.animation.paint(g);

					ballSprite.paint(g);
				}

				KeyState.reset();

				texts[34].drawCentered(g, Config.screenWidth -
						texts[34].width >> 1, Config.screenHeight -
						progressY - MediaItem.lineHeight);

				return;
			}

			break;
		case 8:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawPanel(g, 0, -1);

				mainMenu.paint(g);

				drawSoftKeys(g, 7, 6);

				needsRepaint = false;
			}

			break;
		case 9:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawPanel(g, 0, -1);

				exitMenu.paint(g);

				drawSoftKeys(g, 7, 12);

				needsRepaint = false;
			}

			break;
		case 10:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawPanel(g, 0, -1);

				texts[4].drawCentered(g, -199, menuY);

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

			drawPanel(g, contentStart, -1);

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

				drawPanel(g, 0, -1);

				boxTitle.drawCentered(g, -199, menuY);
				boxText.draw(g, itemWidth + MediaItem.spaceWidth, menuY + MediaItem.lineStep +
						(MediaItem.lineStep >> 1), true);

				drawSoftKeys(g, showingBonus ? 26 : -1, 8);

				needsRepaint = false;
			}

			break;
		case 17:
			Game.paintWorld(g);

			drawPanel(g, 0, -1);

			GameController.paint(g);

			return;
		case 18:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawPanel(g, 0, -1);

				texts[3].drawCentered(g, -199, menuY);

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
				if (texts[255].maxLineWidth == 0)
				{
					texts[255].layout(Config.screenWidth -
							itemWidth * 2 -
							MediaItem.spaceWidth -
							margin * 2, Config.screenHeight -
							menuY - footerHeight);
				}

				int offsetY = 0;

				if (texts[255].breakCount * MediaItem.lineStep
						< Config.screenHeight - menuY - footerHeight)
				{
					offsetY = (short)(Config.screenHeight -
							menuY - footerHeight -
							texts[255].breakCount * MediaItem.lineStep >> 1);
				}

				drawPanel(g, offsetY, -1);

				texts[255].draw(g, itemWidth + MediaItem.spaceWidth, menuY + offsetY, true);

				drawSoftKeys(g, 9, 10);

				needsRepaint = false;
			}

			break;
		case 20:
			Game.paintWorld(g);

			drawPanel(g, 0, -1);

			texts[109].drawCentered(g, -199, menuY);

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

			drawPanel(g, 0, -1);

			popupLabel.drawScrolled(g, Config.screenWidth -
					popupLabel.maxLineWidth >> 1, popupY,
					popupLabel.maxLineWidth, true);

			drawSoftKeys(g, 9, 10);

			return;
		case 109:
			if (needsRepaint) {
				Game.paintWorld(g);

				drawPanel(g, 0, -1);

				texts[5].drawCentered(g, -199, menuY);

				bonusMenu.paint(g);

				drawSoftKeys(g, 7, 8);

				needsRepaint = false;
			}

			break;
		case 110:
			Game.paintWorld(g);
			drawPanel(g, 0, -1);
			texts[30].drawScrolled(g, Config.screenWidth -
					texts[30].maxLineWidth >> 1, popupTop,
					texts[30].maxLineWidth, true);

			// The field sits one line below menuTop. The on-screen keyboard overlay is added while
			// the field shows its keyboard.
			codeInput.paintField(g, inputX, menuTop +
					MediaItem.lineStep, true);

			drawSoftKeys(g, 13, 12);

			if (MultiTapField.isKeyboardShown()) {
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

			drawPanel(g, 0, -1);

			texts[113].drawCentered(g, -199, menuY + 16);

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
	public static void drawSoftKeys(Graphics g, int leftSoftkeyText, int rightSoftkeyText)
	{
		int softkeyX = 0;
		int softkeyY = Config.screenHeight - MediaItem.lineHeight -
				(spriteSheet.getFrameHeight(5) - MediaItem.lineHeight >> 1) -
				bottomMargin;
		int leftSoftkeyEnd = 0;
		if (leftSoftkeyText >= 0) {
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

			byte widthCount = (byte)(texts[leftSoftkeyText].width / softkeyWidth + 1);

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
			texts[leftSoftkeyText].drawCentered(g, softkeyX +
					(widthCount * softkeyWidth - texts[leftSoftkeyText].width >> 1),
					softkeyY);
		}

		if (rightSoftkeyText >= 0) {
			byte softkeyWidth = (byte)spriteSheet.getFrameWidth(6);
			byte widthCount = (byte)(texts[rightSoftkeyText].width / softkeyWidth + 1);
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
			texts[rightSoftkeyText].drawCentered(g, softkeyX + spriteSheet.getFrameWidth(5) +
					(widthCount *
							softkeyWidth -
							texts[rightSoftkeyText].width >> 1),
							softkeyY);
		}

		// a tap on a soft key acts like pressing that key
		if ((Config.touchEnabled) && (KeyState.pointerMode == 2) &&
				(KeyState.pointerY > softkeyY) && (KeyState.pointerY < softkeyY + MediaItem.lineStep))
		{
			// A tap left of the end of the left button or right of the start of the right button
			// acts as that soft key. pointerMode is cleared so the tap counts once.
			if ((leftSoftkeyText >= 0) && (KeyState.pointerX < leftSoftkeyEnd))
			{
				KeyState.pointerMode = 0;

				KeyState.setKey(Config.softkey1Code, true);
			}
			else if ((rightSoftkeyText >= 0) && (KeyState.pointerX > softkeyX))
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
	private static boolean loadTexts(String name)
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(Midlet.getResource("/res/" + name));

			short[][] data = readShortArrays(stream);

			stream.close();

			texts = new MediaItem[data.length];

			for (int itemIndex = texts.length; --itemIndex >= 0;)
			{
				texts[itemIndex] = new MediaItem(data[itemIndex]);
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
		short[][] result = null;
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

			result = null;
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

		stream.writeBoolean(gameStarted);
		stream.writeBoolean(mazeSaved);
		stream.writeBoolean(match3Saved);

		stream.writeBoolean(Config.soundEnabled);
		stream.writeBoolean(Config.musicEnabled);
		stream.writeBoolean(Config.vibrate);
		stream.writeBoolean(Config.spareFlag);

		stream.writeBoolean(Config.startWithMenu);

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
		// Older formats are handled by version: 0 has no startWithMenu flag, which defaults to true,
		// and versions below 2 have no codes, so the stored codes stay as they are.
		byte version = stream.readByte();

		Config.languageIndex = stream.readByte();

		coins = stream.readShort();

		playerLevel = stream.readByte();

		gameStarted = stream.readBoolean();
		mazeSaved = stream.readBoolean();
		match3Saved = stream.readBoolean();

		Config.soundEnabled = stream.readBoolean();
		Config.musicEnabled = stream.readBoolean();
		Config.vibrate = stream.readBoolean();
		Config.spareFlag = stream.readBoolean();

		// format version 0 has no startWithMenu flag
		if (version == 0) {
			Config.startWithMenu = true;
		} else {
			Config.startWithMenu = stream.readBoolean();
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

	public static int currentScore() {
		return Game.computeScore();
	}

	/**
	 * Stops playback only when sounds have been loaded.
	 */
	public static void pause()
	{
		if (SoundPlayer.loaded)
		{
			soundPlayer.stopPlayer();
		}
	}

	/**
	 * In the game the main menu cursor returns to the top. Elsewhere music restarts when enabled,
	 * except on purchase and message screens with no saved screen pending.
	 */
	public static void resume()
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
			if (Config.musicEnabled)
				soundPlayer.play(0, -1);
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

		soundPlayer.release();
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

		popupLabel.append(texts[114]);
		popupLabel.append(new MediaItem(" " + formatPoints(cost - coins)));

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
		return "" + (currencySuffixAfter ? "" : currencySuffix) +
				(score / 100) + "." +
				(score % 100 < 10 ? "0" : "") + (score % 100) +
				(currencySuffixAfter ? currencySuffix : "");
	}

	/**
	 * Lays out the prompt in two passes, then places it just above a centered field if it fits.
	 * Otherwise the prompt starts at y = 2 with the field below it. Example: 3 lines of 18 on 320
	 * pixels gives menuTop 151 and popupTop 97.
	 */
	private static void layoutCodeMenu() {
		texts[30].layout(Config.screenWidth -
				itemWidth * 2 -
				MediaItem.spaceWidth * 2 - 4, 0);
		int availableHeight = texts[30].layout(
				texts[30].maxLineWidth, 0) *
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
		boxTitle = left;
		boxText = right;
		boxText.layout(Config.screenWidth - itemWidth * 2 - MediaItem.spaceWidth * 2 -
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
