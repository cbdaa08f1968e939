package unnamed;

/**
 * Static site links plus asset directory and sound name lists.
 */
public final class Config2 
{		
	public static String siteUrl = "http://wap.gamesite.example/mewsim";
	public static String supportPhone = "+70000000000";
	public static String portalUrl = "http://wap.portal.example";
	public static String surveyUrl = "http://survey.example/survey/public/survey.php?name=mewsim";

	// <preparers>
	public static final String[] resourceDirs = 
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
	public static final String[] preloadDirs = 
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
