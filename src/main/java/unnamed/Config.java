/*
 * Holds process-wide settings as public statics that start at built-in defaults and are
 * overwritten once by load(). load() reads key codes, screen size, feature flags, a thread setting
 * and a stop delay from config.ini, then the language list from localized.ini, and last derives
 * touchEnabled from the canvas. Other classes read these fields directly, so any values used
 * before load() runs are the defaults. The fixed image and sound name lists below pull entries
 * from PlaceableObject.spriteNames by index up to 64, so that array needs at least 65 entries or
 * this class fails to initialize.
 */
package unnamed;

import phone.Midlet;

public final class Config {

	public static boolean touchEnabled = true;
	public static boolean soundEnabled = false;
	public static boolean musicEnabled = false;
	public static boolean vibrate = true;
	public static boolean spareFlag = false;
	public static boolean startWithMenu = true;
	/**
	 * Stays -1 until something picks a language, and -1 is not a valid index into languages, so
	 * getLanguage() must not be called before then.
	 */
	public static byte languageIndex = -1;
	
	public static String[] languages = { "en" };
	
	/**
	 * These are defaults only; load() passes the current values as fallbacks, so they survive when
	 * config.ini lacks the keys.
	 */
	public static short screenWidth = 240;
	public static short screenHeight = 320;
	
	public static int softkey1Code = -6;
	public static int softkey11Code = 0;
	public static int softkey2Code = -7;
	public static int softkey22Code = 0;
	public static int softkey3Code = 0;
	public static int deleteKeyCode = -8;
	
	public static boolean testJvmFreeze = false;
	public static boolean useManualRepaintWait = false;
	public static boolean fatalErrOnJpgLoad = false;
	public static boolean noSoftkeys = false;
	public static boolean forceAlpha = false;
	public static boolean forceTouch = false;
	public static boolean noSplash = false;
	public static boolean noPallete = false;
	public static boolean createMapBufferFirst = false;
	public static boolean cutObject = false;
	public static boolean noFemale = false;
	public static boolean useManyPlayers = false;
	public static boolean useResetPos = true;
	public static boolean enableStop = false;
	/**
	 * Holds -1 or one of 1, 5 and 10, as mapped from use_thread in load().
	 */
	public static int useThread = -1;
	public static long stopWait = 1000;
	
	private static KeyValueResource config = null;

	/**
	 * Midlet.canvas must already be set, because the last step asks it about pointer support. The
	 * two resources are parsed one after the other, and each reference is dropped before the next
	 * one is made.
	 */
	public static void load () {
		Midlet.frameStart = System.currentTimeMillis ();
		config = new KeyValueResource ("config.ini");

		// The fallbacks here repeat the field initializers, so a missing key gives the same code
		// as never calling load().
		softkey1Code = config.getInt ("softkey1", -6);
		softkey11Code = config.getInt ("softkey11", 0);
		softkey2Code = config.getInt ("softkey2", -7);
		softkey22Code = config.getInt ("softkey22", 0);
		softkey3Code = config.getInt ("softkey3", 0);
		deleteKeyCode = config.getInt ("deletekey", -8);
		
		// These two values go to GameController, not to this class; avatars_id falls back to 100
		// when absent.
		GameController.playerId = config.getInt ( "series_id", 0 );
		GameController.protocolVersion = config.getInt ( "avatars_id", 100 );
		// The cast to short keeps only the low 16 bits, so configured sizes are meant to stay
		// below 32768.
		screenWidth = (short)config.getInt ("scr_width", screenWidth);
		screenHeight = (short)config.getInt ("scr_height", screenHeight);

		// Each flag is true only for the exact value 1. For example, a value of 2 or a missing key
		// gives false.
		testJvmFreeze = config.getInt ("test_jvm_freeze", 0) == 1;
		useManualRepaintWait = config.getInt ("use_manual_repaint_wait", 0) == 1;
		fatalErrOnJpgLoad = config.getInt ("fatal_err_on_jpg_load", 0) == 1;
		// The value is read and then discarded, so redraw_splash has no effect here.
		config.getInt ("redraw_splash", 0);
		noSoftkeys = config.getInt ("no_softkeys", 0) == 1;
		forceAlpha = config.getInt ("force_alpha", 0) == 1;
		forceTouch = config.getInt ("force_touch", 0) == 1;
		noSplash = config.getInt ("no_splash", 0) == 1;
		noPallete = config.getInt ("no_pallete", 0) == 1;
		createMapBufferFirst = config.getInt ("create_map_buffer_first", 0) == 1;
		cutObject = config.getInt ("cut_object", 0) == 1;
		noFemale = config.getInt ("no_female", 0) == 1;
		useManyPlayers = config.getInt ("use_many_players", 0) == 1;
		// The fallback is 1 here, so unlike the other flags this one is true when the key is
		// absent.
		useResetPos = config.getInt ("use_reset_pos", 1) == 1;
		enableStop = config.getInt ("enable_stop", 0) == 1;
		int useThreadId = config.getInt ("use_thread", -1);
		// Maps the configured level to a count: 1 gives 1, 2 gives 5, and 3 gives 10. Any other
		// value, including the -1 fallback, leaves useThread at -1.
		switch (useThreadId) {
			case 1:
				useThread = 1;
				break;
			case 2:
				useThread = 5;
				break;
			case 3:
				useThread = 10;
				break;
			default:
				useThread = -1;
				break;
		}
		stopWait = config.getInt ("stop_wait", 1000);

		// The reference is cleared and collection is requested before localized.ini is opened, so
		// only one parsed resource is held at a time.
		config = null;
		System.gc ();

		config = new KeyValueResource ("localized.ini");
		String lang = config.get ("localized");
		if ( lang != null ) {
			// The split result replaces languages even when it is null, and that case is reported
			// through showError. A missing key leaves the default list unchanged.
			languages = KeyValueResource.splitSemicolons (lang);
			if (languages == null) ImageCache.showError ("No localizations!");
		} else {
			ImageCache.showError ("No loc. param!");
		}
		config = null;
		System.gc ();

		// Touch counts as enabled when the canvas reports pointer presses or pointer motion, or
		// when force_touch is set.
		touchEnabled = Midlet.canvas.hasPointerEvents () || Midlet.canvas.hasPointerMotionEvents ()
				|| forceTouch;
		
	}
	/**
	 * Works only after languageIndex has been set to a value from 0 to languages.length - 1.
	 */
	public static String getLanguage () {
		return languages[languageIndex];
	}

	// Site links plus image and sound name lists.
	public static String siteUrl = "http://wap.gamesite.example/mewsim";
	/**
	 * These strings are plain statics; load() does not read them from config.ini.
	 */
	public static String supportPhone = "+70000000000";
	public static String portalUrl = "http://wap.portal.example";
	public static String surveyUrl = "http://survey.example/survey/public/survey.php?name=mewsim";

	// <preparers>
	public static final String[] imageNames = 
	{ 
		"cat", "tileset", "medals", "cursors", "gui",
		"cloud", "avatar", "magnet",
		
		// objects
		PlaceableObject.spriteNames[ 0 ], PlaceableObject.spriteNames[ 1 ], PlaceableObject.spriteNames[ 2 ], 
		PlaceableObject.spriteNames[ 3 ], PlaceableObject.spriteNames[ 4 ], PlaceableObject.spriteNames[ 5 ], 
		PlaceableObject.spriteNames[ 6 ], PlaceableObject.spriteNames[ 7 ], PlaceableObject.spriteNames[ 8 ], 
		PlaceableObject.spriteNames[ 9 ], PlaceableObject.spriteNames[ 10 ], PlaceableObject.spriteNames[ 11 ],	
		PlaceableObject.spriteNames[ 13 ], PlaceableObject.spriteNames[ 14 ], 
		PlaceableObject.spriteNames[ 15 ], PlaceableObject.spriteNames[ 17 ], 
		PlaceableObject.spriteNames[ 18 ], PlaceableObject.spriteNames[ 19 ], 
		PlaceableObject.spriteNames[ 21 ], PlaceableObject.spriteNames[ 22 ], 
		PlaceableObject.spriteNames[ 23 ], PlaceableObject.spriteNames[ 24 ], 
		PlaceableObject.spriteNames[ 25 ], PlaceableObject.spriteNames[ 26 ], 
		PlaceableObject.spriteNames[ 27 ], PlaceableObject.spriteNames[ 28 ], 
		PlaceableObject.spriteNames[ 29 ], PlaceableObject.spriteNames[ 30 ], 
		PlaceableObject.spriteNames[ 31 ], PlaceableObject.spriteNames[ 32 ], 
		PlaceableObject.spriteNames[ 33 ], PlaceableObject.spriteNames[ 34 ], 
		PlaceableObject.spriteNames[ 35 ], PlaceableObject.spriteNames[ 36 ], 
		PlaceableObject.spriteNames[ 37 ],
		PlaceableObject.spriteNames[ 39 ], PlaceableObject.spriteNames[ 40 ], 
		PlaceableObject.spriteNames[ 41 ], PlaceableObject.spriteNames[ 42 ], 
		PlaceableObject.spriteNames[ 43 ], PlaceableObject.spriteNames[ 44 ], 
		PlaceableObject.spriteNames[ 45 ], PlaceableObject.spriteNames[ 46 ], 	
		PlaceableObject.spriteNames[ 47 ], PlaceableObject.spriteNames[ 48 ],
		PlaceableObject.spriteNames[ 49 ], PlaceableObject.spriteNames[ 50 ], 
		PlaceableObject.spriteNames[ 51 ], PlaceableObject.spriteNames[ 52 ], 
		PlaceableObject.spriteNames[ 53 ],
		PlaceableObject.spriteNames[ 55 ], PlaceableObject.spriteNames[ 56 ],	
		PlaceableObject.spriteNames[ 57 ], PlaceableObject.spriteNames[ 58 ],	
		PlaceableObject.spriteNames[ 59 ], PlaceableObject.spriteNames[ 60 ],	
		PlaceableObject.spriteNames[ 61 ], PlaceableObject.spriteNames[ 62 ],	
		PlaceableObject.spriteNames[ 63 ], PlaceableObject.spriteNames[ 64 ],	
	};	
		
	// preparing sprites
	public static final String[] cutImageNames = 
	{ 
		"cat", "tileset", "medals", "cursors", "gui",
		"cloud", "avatar", "magnet",
		
		// objects
		PlaceableObject.spriteNames[ 0 ], PlaceableObject.spriteNames[ 1 ], PlaceableObject.spriteNames[ 2 ], 
		PlaceableObject.spriteNames[ 3 ], PlaceableObject.spriteNames[ 4 ], PlaceableObject.spriteNames[ 5 ], 
		PlaceableObject.spriteNames[ 6 ], PlaceableObject.spriteNames[ 7 ], PlaceableObject.spriteNames[ 8 ], 
		PlaceableObject.spriteNames[ 10 ], 
		PlaceableObject.spriteNames[ 13 ], 
		PlaceableObject.spriteNames[ 15 ], PlaceableObject.spriteNames[ 17 ], 
		PlaceableObject.spriteNames[ 18 ], PlaceableObject.spriteNames[ 19 ], 
		PlaceableObject.spriteNames[ 21 ], PlaceableObject.spriteNames[ 23 ], 
		PlaceableObject.spriteNames[ 24 ], PlaceableObject.spriteNames[ 25 ], 
		PlaceableObject.spriteNames[ 26 ], PlaceableObject.spriteNames[ 27 ], 
		PlaceableObject.spriteNames[ 28 ], PlaceableObject.spriteNames[ 29 ], 
		PlaceableObject.spriteNames[ 30 ], PlaceableObject.spriteNames[ 32 ], 
		PlaceableObject.spriteNames[ 33 ], PlaceableObject.spriteNames[ 34 ], 
		PlaceableObject.spriteNames[ 35 ], PlaceableObject.spriteNames[ 37 ],
		PlaceableObject.spriteNames[ 39 ], PlaceableObject.spriteNames[ 40 ], 
		PlaceableObject.spriteNames[ 42 ], PlaceableObject.spriteNames[ 43 ], 
		PlaceableObject.spriteNames[ 44 ], PlaceableObject.spriteNames[ 45 ], 
		PlaceableObject.spriteNames[ 46 ], PlaceableObject.spriteNames[ 48 ],
		PlaceableObject.spriteNames[ 50 ], PlaceableObject.spriteNames[ 51 ], 
		PlaceableObject.spriteNames[ 52 ], PlaceableObject.spriteNames[ 53 ], 
		PlaceableObject.spriteNames[ 55 ], PlaceableObject.spriteNames[ 56 ],	
		PlaceableObject.spriteNames[ 57 ], PlaceableObject.spriteNames[ 58 ],	
		PlaceableObject.spriteNames[ 59 ], PlaceableObject.spriteNames[ 60 ],	
		PlaceableObject.spriteNames[ 61 ], PlaceableObject.spriteNames[ 62 ],	
		PlaceableObject.spriteNames[ 63 ], PlaceableObject.spriteNames[ 64 ],			
	};
	// </preparers>

	// sounds
	public static final String[] soundNames = 
	{ 
		"theme", 
		"mau_male", "mau_female", "mau_extra", 
		"cat_drop", "cat_slip", "cat_run", "cat_eat", "cat_itch", "cat_jump",
		"mouse", "helicopter", 
		
		"bj_cut",
		"pm_mob_die", "pm_die", 
		"pm_bonuse", "lvl_win", "lvl_lose"
	};		
}
