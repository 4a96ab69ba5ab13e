/*
 * Runs a one-screen permission flow. It picks a display language, narrows the permissions passed
 * in the launching Intent to the ungranted ones of six handled kinds, and shows a non-cancelable
 * dialog whose text comes from per-language string resource ids. onCreate calls
 * resolveLanguageAndPermissions, which finishes at once or shows the request or denied dialog. A
 * request button calls requestPermissions with code 0, and onRequestPermissionsResult records each
 * answer in UtilsWrapper flags and preferences before checkPermissions re-checks and shows the
 * explanation dialog, shows the denied dialog, or finishes. The static fields permissionList,
 * languageIndex and activity carry state between these steps and must be set before any dialog
 * method runs; outcomes reach the caller through setResult as RESULT_OK or 1, 0, -1 or -2.
 */
package com.solsatra.android.GAND.GloftANOG;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Started with a String array extra named "permission". It finishes from a denied-dialog or
 * explanation-dialog button, or with RESULT_OK when no needed permission is left ungranted.
 */
public class GamePermission extends Activity
{
	/**
	 * Internal language codes. A code's index selects the row of stringIds, so this order must
	 * match the 18 rows. Index 0, "EN", is the fallback. The dialogs read row entries up to index
	 * 38, so each row needs at least 39 ids.
	 */
	public static String[] languageCodes = 
	{	
		"EN", "FR", "DE", "IT", "SP", "JP", "KR", "BR", "PT", "RU", "PL", "TR", "AR", "TH", "VI", "SC", "ES_LATAM", "CN"
	};
	// One row of string resource ids per entry of languageCodes
	public static int stringIds[][] = 
		{
			{
				2131427999, 2131427351, 2131427639, 2131427981, 2131427423, 2131427603, 2131427945,
				2131428035, 2131427909, 2131428017, 2131427387, 2131427621, 2131427495, 2131427549,
				2131427477, 2131427531, 2131427459, 2131427585, 2131427711, 2131427765, 2131427693,
				2131427747, 2131427675, 2131427567, 2131427369, 2131427837, 2131427891, 2131427819,
				2131427873, 2131427801, 2131427963, 2131427927, 2131427333, 2131427441, 2131427657,
				2131427783, 2131427513, 2131427729, 2131427855
			},
			{
				2131428002, 2131427354, 2131427642, 2131427984, 2131427426, 2131427606, 2131427948,
				2131428038, 2131427912, 2131428020, 2131427390, 2131427624, 2131427498, 2131427552,
				2131427480, 2131427534, 2131427462, 2131427588, 2131427714, 2131427768, 2131427696,
				2131427750, 2131427678, 2131427570, 2131427372, 2131427840, 2131427894, 2131427822,
				2131427876, 2131427804, 2131427966, 2131427930, 2131427336, 2131427444, 2131427660,
				2131427786, 2131427516, 2131427732, 2131427858
			},
			{
				2131427998, 2131427350, 2131427638, 2131427980, 2131427422, 2131427602, 2131427944,
				2131428034, 2131427908, 2131428016, 2131427386, 2131427620, 2131427494, 2131427548,
				2131427476, 2131427530, 2131427458, 2131427584, 2131427710, 2131427764, 2131427692,
				2131427746, 2131427674, 2131427566, 2131427368, 2131427836, 2131427890, 2131427818,
				2131427872, 2131427800, 2131427962, 2131427926, 2131427332, 2131427440, 2131427656,
				2131427782, 2131427512, 2131427728, 2131427854
			},
			{
				2131428003, 2131427355, 2131427643, 2131427985, 2131427427, 2131427607, 2131427949,
				2131428039, 2131427913, 2131428021, 2131427391, 2131427625, 2131427499, 2131427553,
				2131427481, 2131427535, 2131427463, 2131427589, 2131427715, 2131427769, 2131427697,
				2131427751, 2131427679, 2131427571, 2131427373, 2131427841, 2131427895, 2131427823,
				2131427877, 2131427805, 2131427967, 2131427931, 2131427337, 2131427445, 2131427661,
				2131427787, 2131427517, 2131427733, 2131427859
			},
			{
				2131428000, 2131427352, 2131427640, 2131427982, 2131427424, 2131427604, 2131427946,
				2131428036, 2131427910, 2131428018, 2131427388, 2131427622, 2131427496, 2131427550,
				2131427478, 2131427532, 2131427460, 2131427586, 2131427712, 2131427766, 2131427694,
				2131427748, 2131427676, 2131427568, 2131427370, 2131427838, 2131427892, 2131427820,
				2131427874, 2131427802, 2131427964, 2131427928, 2131427334, 2131427442, 2131427658,
				2131427784, 2131427514, 2131427730, 2131427856
			},
			{
				2131428004, 2131427356, 2131427644, 2131427986, 2131427428, 2131427608, 2131427950,
				2131428040, 2131427914, 2131428022, 2131427392, 2131427626, 2131427500, 2131427554,
				2131427482, 2131427536, 2131427464, 2131427590, 2131427716, 2131427770, 2131427698,
				2131427752, 2131427680, 2131427572, 2131427374, 2131427842, 2131427896, 2131427824,
				2131427878, 2131427806, 2131427968, 2131427932, 2131427338, 2131427446, 2131427662,
				2131427788, 2131427518, 2131427734, 2131427860
			},
			{
				2131428005, 2131427357, 2131427645, 2131427987, 2131427429, 2131427609, 2131427951,
				2131428041, 2131427915, 2131428023, 2131427393, 2131427627, 2131427501, 2131427555,
				2131427483, 2131427537, 2131427465, 2131427591, 2131427717, 2131427771, 2131427699,
				2131427753, 2131427681, 2131427573, 2131427375, 2131427843, 2131427897, 2131427825,
				2131427879, 2131427807, 2131427969, 2131427933, 2131427339, 2131427447, 2131427663,
				2131427789, 2131427519, 2131427735, 2131427861
			},
			{
				2131427996, 2131427348, 2131427636, 2131427978, 2131427420, 2131427600, 2131427942,
				2131428032, 2131427906, 2131428014, 2131427384, 2131427618, 2131427492, 2131427546,
				2131427474, 2131427528, 2131427456, 2131427582, 2131427708, 2131427762, 2131427690,
				2131427744, 2131427672, 2131427564, 2131427366, 2131427834, 2131427888, 2131427816,
				2131427870, 2131427798, 2131427960, 2131427924, 2131427330, 2131427438, 2131427654,
				2131427780, 2131427510, 2131427726, 2131427852
			},
			{
				2131428007, 2131427359, 2131427647, 2131427989, 2131427431, 2131427611, 2131427953,
				2131428043, 2131427917, 2131428025, 2131427395, 2131427629, 2131427503, 2131427557,
				2131427485, 2131427539, 2131427467, 2131427593, 2131427719, 2131427773, 2131427701,
				2131427755, 2131427683, 2131427575, 2131427377, 2131427845, 2131427899, 2131427827,
				2131427881, 2131427809, 2131427971, 2131427935, 2131427341, 2131427449, 2131427665,
				2131427791, 2131427521, 2131427737, 2131427863
			},
			{
				2131428008, 2131427360, 2131427648, 2131427990, 2131427432, 2131427612, 2131427954,
				2131428044, 2131427918, 2131428026, 2131427396, 2131427630, 2131427504, 2131427558,
				2131427486, 2131427540, 2131427468, 2131427594, 2131427720, 2131427774, 2131427702,
				2131427756, 2131427684, 2131427576, 2131427378, 2131427846, 2131427900, 2131427828,
				2131427882, 2131427810, 2131427972, 2131427936, 2131427342, 2131427450, 2131427666,
				2131427792, 2131427522, 2131427738, 2131427864
			},
			{
				2131428006, 2131427358, 2131427646, 2131427988, 2131427430, 2131427610, 2131427952,
				2131428042, 2131427916, 2131428024, 2131427394, 2131427628, 2131427502, 2131427556,
				2131427484, 2131427538, 2131427466, 2131427592, 2131427718, 2131427772, 2131427700,
				2131427754, 2131427682, 2131427574, 2131427376, 2131427844, 2131427898, 2131427826,
				2131427880, 2131427808, 2131427970, 2131427934, 2131427340, 2131427448, 2131427664,
				2131427790, 2131427520, 2131427736, 2131427862
			},
			{
				2131428011, 2131427363, 2131427651, 2131427993, 2131427435, 2131427615, 2131427957,
				2131428047, 2131427921, 2131428029, 2131427399, 2131427633, 2131427507, 2131427561,
				2131427489, 2131427543, 2131427471, 2131427597, 2131427723, 2131427777, 2131427705,
				2131427759, 2131427687, 2131427579, 2131427381, 2131427849, 2131427903, 2131427831,
				2131427885, 2131427813, 2131427975, 2131427939, 2131427345, 2131427453, 2131427669,
				2131427795, 2131427525, 2131427741, 2131427867
			},
			{
				2131427995, 2131427347, 2131427635, 2131427977, 2131427419, 2131427599, 2131427941,
				2131428031, 2131427905, 2131428013, 2131427383, 2131427617, 2131427491, 2131427545,
				2131427473, 2131427527, 2131427455, 2131427581, 2131427707, 2131427761, 2131427689,
				2131427743, 2131427671, 2131427563, 2131427365, 2131427833, 2131427887, 2131427815,
				2131427869, 2131427797, 2131427959, 2131427923, 2131427329, 2131427437, 2131427653,
				2131427779, 2131427509, 2131427725, 2131427851
			},
			{
				2131428010, 2131427362, 2131427650, 2131427992, 2131427434, 2131427614, 2131427956,
				2131428046, 2131427920, 2131428028, 2131427398, 2131427632, 2131427506, 2131427560,
				2131427488, 2131427542, 2131427470, 2131427596, 2131427722, 2131427776, 2131427704,
				2131427758, 2131427686, 2131427578, 2131427380, 2131427848, 2131427902, 2131427830,
				2131427884, 2131427812, 2131427974, 2131427938, 2131427344, 2131427452, 2131427668,
				2131427794, 2131427524, 2131427740, 2131427866
			},
			{
				2131428012, 2131427364, 2131427652, 2131427994, 2131427436, 2131427616, 2131427958,
				2131428048, 2131427922, 2131428030, 2131427400, 2131427634, 2131427508, 2131427562,
				2131427490, 2131427544, 2131427472, 2131427598, 2131427724, 2131427778, 2131427706,
				2131427760, 2131427688, 2131427580, 2131427382, 2131427850, 2131427904, 2131427832,
				2131427886, 2131427814, 2131427976, 2131427940, 2131427346, 2131427454, 2131427670,
				2131427796, 2131427526, 2131427742, 2131427868
			},
			{
				2131428009, 2131427361, 2131427649, 2131427991, 2131427433, 2131427613, 2131427955,
				2131428045, 2131427919, 2131428027, 2131427397, 2131427631, 2131427505, 2131427559,
				2131427487, 2131427541, 2131427469, 2131427595, 2131427721, 2131427775, 2131427703,
				2131427757, 2131427685, 2131427577, 2131427379, 2131427847, 2131427901, 2131427829,
				2131427883, 2131427811, 2131427973, 2131427937, 2131427343, 2131427451, 2131427667,
				2131427793, 2131427523, 2131427739, 2131427865
			},
			{
				2131428001, 2131427353, 2131427641, 2131427983, 2131427425, 2131427605, 2131427947,
				2131428037, 2131427911, 2131428019, 2131427389, 2131427623, 2131427497, 2131427551,
				2131427479, 2131427533, 2131427461, 2131427587, 2131427713, 2131427767, 2131427695,
				2131427749, 2131427677, 2131427569, 2131427371, 2131427839, 2131427893, 2131427821,
				2131427875, 2131427803, 2131427965, 2131427929, 2131427335, 2131427443, 2131427659,
				2131427785, 2131427515, 2131427731, 2131427857
			},
			{
				2131427997, 2131427349, 2131427637, 2131427979, 2131427421, 2131427601, 2131427943,
				2131428033, 2131427907, 2131428015, 2131427385, 2131427619, 2131427493, 2131427547,
				2131427475, 2131427529, 2131427457, 2131427583, 2131427709, 2131427763, 2131427691,
				2131427745, 2131427673, 2131427565, 2131427367, 2131427835, 2131427889, 2131427817,
				2131427871, 2131427799, 2131427961, 2131427925, 2131427331, 2131427439, 2131427655,
				2131427781, 2131427511, 2131427727, 2131427853
			},
	};

	/**
	 * Step-0 result of filterUngrantedPermissions, set by resolveLanguageAndPermissions; null
	 * means nothing needed is ungranted. checkPermissions re-filters it after each answer, and the
	 * denied and explanation dialogs run their step-1 filter on it instead of on their own
	 * argument. Being static, it is shared by every instance of this activity.
	 */
	public static String[] permissionList;
	/**
	 * Row of stringIds used for all dialog text, from 0 to 17. It is set by
	 * resolveLanguageAndPermissions before any dialog is built.
	 */
	public static int languageIndex;
	/**
	 * Set true by the positive button of either denied-dialog variant. onCreate resets it to false
	 * after resolving the permissions.
	 */
	public static boolean userConfirmed;
	/**
	 * The running instance, stored by onCreate. The dialogs post their building to its UI thread
	 * and take their context and strings from it.
	 */
	public static Activity activity;
	
	public static boolean permissionsChecked = false;
	
	/**
	 * Re-runs the step-0 filter on the saved list after a request round. If every remaining
	 * permission can still be requested it shows the explanation dialog, if any cannot it shows
	 * the denied dialog, and if none remain it ends with RESULT_OK.
	 */
	public void checkPermissions() {
		// Permissions granted since the list was saved drop out here, so a round that grants
		// everything reaches the else branch.
		String[] inPermisionList = filterUngrantedPermissions(permissionList, 0);
		
        if (inPermisionList != null)
        {
        	if (canRequestPermissions(inPermisionList) == true) {
        		showExplanationDialog(inPermisionList);
        	} else {
        		showDeniedDialog(inPermisionList);
        	}
        }
        else {
        	// Permission Granted
    		setResult(RESULT_OK);
    		finish();
        }
 	}
	
	/**
	 * Chooses languageIndex, filters the caller's permissions and takes the first step: finish
	 * with RESULT_OK, show the denied dialog, or show the request dialog. A null list returns at
	 * once without setting a result or finishing, leaving the activity open with nothing shown.
	 */
	public void resolveLanguageAndPermissions(String[] permList) {
		if (permList == null)
			return;
		
		// Check user language
		String language = "EN";
		
		try {
			// An unset preference comes back as the default passed here and takes the
			// device-language branch just below.
			language = UtilsWrapper.getPreferenceString("save_game_language", "", getPackageName());	
			if (language == null || language.equals("")) {
				// not saved => get device language 
				language = UtilsWrapper.getDeviceLanguage().toUpperCase();
				// Device codes are mapped to the internal codes where they differ: "ko" becomes
				// "KR", "ja" becomes "JP", "es" becomes "SP". Codes that already match pass
				// through unchanged, e.g. "de" gives "DE" at index 2.
				if (language.equals("KO")) {
					language = "KR";
				}
				if (language.equals("JA")) {
					language = "JP";
				}
				if (language.equals("ZH")) {
					// Chinese is split by country: "zh" with country "tw" gives "CN" (index 17),
					// and any other country gives "SC" (index 15).
					if (UtilsWrapper.getDeviceCountry().toUpperCase().equals("TW")) {
						language = "CN";
					} else {
						language = "SC";
					}
				}
				if (language.equals("ES")) {
					language = "SP";
				}
				if (language.equals("EC")) {
					language = "ES_LATAM";
				}
				// Portuguese stays "PT" (index 8) unless the device country is "BR", which gives
				// "BR" (index 7).
				if (language.equals("PT") && UtilsWrapper.getDeviceCountry().toUpperCase().equals("BR")) {
					language = "BR";
				}
			} else {
				// A saved code is only upper-cased and has its two Chinese codes remapped, "ZH" to
				// "SC" and "ZT" to "CN". Anything else must already equal an entry of
				// languageCodes to be found.
				language = language.toUpperCase();
				
				if (language.equals("ZH")) {
					language = "SC";
				}
				if (language.equals("ZT")) {
					language = "CN";
				}
			}
		} catch (Exception x) {
			// Any exception while reading the preference or the device locale leaves English.
			language = "EN"; // fail-safe
		}
		
		languageIndex = -1;
		// Exact, case-sensitive search of languageCodes. An unknown code such as "NL" matches
		// nothing and leaves -1.
		for (int i = 0; i < languageCodes.length; ++i) {
			if (language.equals(languageCodes[i])) {
				languageIndex = i;
				break;
			}
		}
		
		if (languageIndex == -1)
		{
			// Row 0 keeps every later stringIds lookup in range.
			languageIndex = 0; // EN by default
		}
		
		// Step1: Check Permission and Can request   
		permissionList = filterUngrantedPermissions(permList, 0);
		
		// A single ungranted permission with a recorded denial and no rationale sends the whole
		// list to the denied dialog instead of a request.
		if (permissionList != null && canRequestPermissions(permissionList) == false) {
			showDeniedDialog(permissionList);
			return;
		}
		// Only the ungranted permissions that are needed are asked for, all of them requestable by
		// the check above; with none left, the screen ends below.
		if (permissionList != null) {
			showRequestDialog(permissionList);
			return;
		}
		// Already granted or user don't want
		setResult(RESULT_OK);
		finish();
 	}
	
	// 0 for step 1, 1 for step 2 
	public String[] filterUngrantedPermissions(String[] permList, int step) {
		
		// Collects each input permission that meets three tests: checkSelfPermission reports it as
		// not granted, it is one of the six handled kinds, and its level in UtilsWrapper is above
		// step. For example, with storagePermissionLevel 1 and storage ungranted, storage is kept
		// at step 0 and dropped at step 1. Input order is kept, and a permission listed twice
		// appears twice.
		List<String> ungrantedPermissionList = new ArrayList<String>();
		// Local array that shadows the static field. It is assigned only as the last step and only
		// when at least one permission passes, so callers test for null, not for length 0.
		String[] permissionList = null;
		
		try {
			if (permList != null) {
				for (String permission : permList) {
					// Ungranted permissions outside the six handled kinds, such as
					// READ_EXTERNAL_STORAGE, match no branch below and are dropped.
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						// The level comparison is the step rule: at step 0 a level above 0 keeps
						// the permission, and at step 1 only a level above 1 does.
						if (permission.equals(Manifest.permission.READ_PHONE_STATE) && UtilsWrapper.phoneStatePermissionLevel > step) { 
							ungrantedPermissionList.add(Manifest.permission.READ_PHONE_STATE);
						}
						if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && UtilsWrapper.storagePermissionLevel > step) { 
							ungrantedPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && UtilsWrapper.locationPermissionLevel > step) { 
							ungrantedPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
						}
						if (permission.equals(Manifest.permission.SEND_SMS) && UtilsWrapper.smsPermissionLevel > step) { 
							ungrantedPermissionList.add(Manifest.permission.SEND_SMS);
						}
						if (permission.equals(Manifest.permission.GET_ACCOUNTS) && UtilsWrapper.accountsPermissionLevel > step) { 
							ungrantedPermissionList.add(Manifest.permission.GET_ACCOUNTS);
						}
						if (permission.equals(Manifest.permission.CAMERA) && UtilsWrapper.cameraPermissionLevel > step) { 
							ungrantedPermissionList.add(Manifest.permission.CAMERA);
						}						
					}
				}
			}
			if (ungrantedPermissionList.size() > 0) {				
				permissionList = ungrantedPermissionList.toArray(new String[ungrantedPermissionList.size()]);
			}
		} catch (Exception e) {
		      // On an exception the trace is printed and the local array is still null. Callers
		      // read that as nothing left to ask.
		      e.printStackTrace();
		}

		return permissionList;
	}
	
	/**
	 * Returns false as soon as one permission has a recorded denial and Android gives no rationale
	 * for it; an empty list returns true. A never-requested permission has no recorded denial, so
	 * it counts as requestable even though Android gives no rationale before a first request.
	 */
	public boolean canRequestPermissions(String[] permList) {
		for (int i=0; i<permList.length; i++)
        {
			// The flag is written by onRequestPermissionsResult as the negation of the grant,
			// under the same key with the permission name.
			boolean isPermissionDenied = UtilsWrapper.getPreferenceBoolean("game_permission_denied", false, permList[i]);
			// Example: CAMERA denied once has its flag set but a rationale available, so it is
			// still requestable. Once denied with no rationale offered, it blocks the request.
			if ((shouldShowRequestPermissionRationale(permList[i]) == true) || (isPermissionDenied == false)) {
				// Request again
			} else {
				return false;
			}       	
        }		
		return true;
	}
	
	
	/**
	 * Shows one of two denial dialogs on the UI thread. The step-1 filter of the static
	 * permissionList, not of permList, picks the variant. With no ungranted permission whose level
	 * is above 1, it lists permList and answers 1 or -1; otherwise it shows one fixed message and
	 * answers 0 or -2.
	 */
	public void showDeniedDialog(String[] permList)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Null here means no ungranted permission in the saved list has a level above 1.
				String[] inPermList = filterUngrantedPermissions(permissionList, 1);
				// Toast text shown when back is pressed, read once here for the key listener.
				final String back_key_msg = activity.getString(stringIds[languageIndex][24]);
				
				String deniedMsg = "";
				TextView title  = new TextView(GamePermission.activity);

				// Change title
				title.setBackgroundColor(Color.GRAY);
				title.setPadding(10, 10, 10, 10);
				title.setGravity(Gravity.CENTER);
				title.setTextColor(Color.WHITE);
				title.setTextSize(20.0f); 
				
				AlertDialog.Builder dialog = null;
				AlertDialog alert = null;
				
				if (inPermList == null) {
					if (UtilsWrapper.useGenericPermissionMessage) {
						// The generic text replaces the per-permission lines, but the confirm
						// question is still appended below.
						deniedMsg = "" + activity.getString(stringIds[languageIndex][36]);
					}
					else {
						// Each entry appends its own text and a blank line. [CAMERA, SEND_SMS]
						// gives camera text, blank line, SMS text, blank line, then the question;
						// an unhandled permission adds only the blank line.
						for (int i=0; i<permList.length; i++) {
							if (permList[i].equals(Manifest.permission.READ_PHONE_STATE)) {
								// Phone ID
								deniedMsg = deniedMsg + activity.getString(stringIds[languageIndex][12]);
							}
							
							if (permList[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								// Storage
								deniedMsg = deniedMsg + activity.getString(stringIds[languageIndex][13]);
							}
							
							if (permList[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
								// Location
								deniedMsg = deniedMsg + activity.getString(stringIds[languageIndex][14]);
							}
							
							if (permList[i].equals(Manifest.permission.SEND_SMS)) {
								// SMS
								deniedMsg = deniedMsg + activity.getString(stringIds[languageIndex][15]);
							}
							
							if (permList[i].equals(Manifest.permission.GET_ACCOUNTS)) {
								// Profile
								deniedMsg = deniedMsg + activity.getString(stringIds[languageIndex][16]);
							}

							if (permList[i].equals(Manifest.permission.CAMERA)) {
								// Camera
								deniedMsg = deniedMsg + activity.getString(stringIds[languageIndex][33]);
							}

							deniedMsg = deniedMsg + "\n\n";
						}
					}
					
					// Title
					title.setText(activity.getString(stringIds[languageIndex][30]));
							
					// Confirm question
					deniedMsg = deniedMsg + activity.getString(stringIds[languageIndex][17]);
					
					// SHow the dialog					
					dialog = new AlertDialog.Builder(GamePermission.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
					// Confirming sets userConfirmed and ends with result 1.
					dialog.setPositiveButton(activity.getString(stringIds[languageIndex][0]),
							new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{	
									userConfirmed = true;
									setResult(1);
									finish();
								}
							});
					// Declining ends with result -1 and leaves userConfirmed as it was.
					dialog.setNegativeButton(activity.getString(stringIds[languageIndex][1]),
							new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									setResult(-1);
									finish();
								}
							});
					dialog.setIcon(activity.getDrawable(R.drawable.icon));
					
					dialog.setCustomTitle(title);
					dialog.setMessage(deniedMsg);
					alert = dialog.create();

					// Outside taps and cancel do nothing, so the dialog closes through its
					// buttons.
					alert.setCancelable(false);
					alert.setCanceledOnTouchOutside(false);
					alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					    @Override
				        public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) 
					    {
				    		// The listener returns true for every key, so all key events are
				    		// consumed; back only shows the toast.
				    		if (keyCode == KeyEvent.KEYCODE_BACK) 
				            {
				    			 // back key pressed
				    			 Toast.makeText(getApplicationContext(), back_key_msg, Toast.LENGTH_SHORT).show();  
				            }
				            return true;
				        }
					});
					alert.show();						
				} else {
					// Title
					title.setText(activity.getString(stringIds[languageIndex][4]));
					
					// This variant ignores permList and the generic-message flag, showing a single
					// fixed message.
					deniedMsg = "" + activity.getString(stringIds[languageIndex][11]);
					
					// SHow the dialog					
					dialog = new AlertDialog.Builder(GamePermission.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
					// Results 0 and -2 set by this variant's buttons differ from the 1 and -1 of
					// the other variant, so the caller can tell them apart.
					dialog.setPositiveButton(activity.getString(stringIds[languageIndex][0]),
							new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{	
									// Confirming here also sets userConfirmed, but ends with
									// result 0.
									userConfirmed = true;
									setResult(0);
									finish();
								}
							});
					dialog.setNegativeButton(activity.getString(stringIds[languageIndex][1]),
							new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									setResult(-2);
									finish();
								}
							});
					dialog.setIcon(activity.getDrawable(R.drawable.icon));
					
					dialog.setCustomTitle(title);
					dialog.setMessage(deniedMsg);
					alert = dialog.create();

					alert.setCancelable(false);
					alert.setCanceledOnTouchOutside(false);
					alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					    @Override
				        public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) 
					    {
				    		if (keyCode == KeyEvent.KEYCODE_BACK) 
				            {
				    			 // back key pressed
				    			 Toast.makeText(getApplicationContext(), back_key_msg, Toast.LENGTH_SHORT).show();  
				            }
				            return true;
				        }
					});
					alert.show();						
				}				
			}
		});
	}	
	
	/**
	 * Shown when no needed permission is blocked by a recorded denial. Its only button launches
	 * the system request for the ungranted permissions it lists. The outcome arrives in
	 * onRequestPermissionsResult, never through a result set here.
	 */
	public void showRequestDialog(final String[] permList)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Built like the denied message but from entries 25 to 29 and 35, or generic entry
				// 38, with no closing question appended.
				String confirmMsg = "";					
				
				if (UtilsWrapper.useGenericPermissionMessage) {
					confirmMsg = "" + activity.getString(stringIds[languageIndex][38]);
				}
				else {
					for (int i=0; i<permList.length; i++) {
						if (permList[i].equals(Manifest.permission.READ_PHONE_STATE)) {
							// Phone ID
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][25]);
						}						
						if (permList[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Storage
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][26]);
						}						
						if (permList[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
							// Location
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][27]);
						}						
						if (permList[i].equals(Manifest.permission.SEND_SMS)) {
							// SMS
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][28]);
						}						
						if (permList[i].equals(Manifest.permission.GET_ACCOUNTS)) {
							// Profile
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][29]);
						}
						if (permList[i].equals(Manifest.permission.CAMERA)) {
							// Camera
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][35]);
						}

						confirmMsg = confirmMsg + "\n\n";
					}
				}
				
				// Title
				TextView title  = new TextView(GamePermission.activity);
				title.setText(activity.getString(stringIds[languageIndex][30]));

				// Change title
				title.setBackgroundColor(Color.GRAY);
				title.setPadding(10, 10, 10, 10);
				title.setGravity(Gravity.CENTER);
				title.setTextColor(Color.WHITE);
				title.setTextSize(20.0f);
				final String back_key_msg = activity.getString(stringIds[languageIndex][24]);
				
				// SHow the dialog					
				AlertDialog.Builder dialog = new AlertDialog.Builder(GamePermission.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
				
				AlertDialog alert;
				dialog.setPositiveButton(activity.getString(stringIds[languageIndex][31]),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Request code 0 makes onRequestPermissionsResult run
								// checkPermissions, so the flow continues from there. The dialog
								// itself is dismissed by the button click.
								requestPermissions(permList, 0);
							}
						});
				dialog.setIcon(activity.getDrawable(R.drawable.icon));
				
				dialog.setCustomTitle(title);
				dialog.setMessage(confirmMsg);
				alert = dialog.create();

		 		// With a single button and no cancel, the system request is the only way forward
		 		// from this dialog.
		 		alert.setCancelable(false);
		 		alert.setCanceledOnTouchOutside(false);
		 		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					    @Override
				        public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) 
					    {
				    		if (keyCode == KeyEvent.KEYCODE_BACK) 
				            {
				    			 // back key pressed
				    			 Toast.makeText(getApplicationContext(), back_key_msg, Toast.LENGTH_SHORT).show();  
				            }
				            return true;
				        }
					});
				alert.show();
				
			}
		});
	}
	
	/**
	 * Shown after a request round when some needed permissions are still ungranted but all can be
	 * requested again. It lists them with per-permission or generic explanation text plus a
	 * question. Accepting requests them again with code 0, which loops back through
	 * onRequestPermissionsResult; declining finishes with -1 or -2.
	 */
	public void showExplanationDialog(final String[] permList)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String confirmMsg = "";					
				
				if (UtilsWrapper.useGenericPermissionMessage) {
					confirmMsg = "" + activity.getString(stringIds[languageIndex][37]);
				}
				else {
					// Same per-entry pattern as the other dialogs, from entries 18 to 22 and 34,
					// or generic entry 37.
					for (int i=0; i<permList.length; i++) {
						if (permList[i].equals(Manifest.permission.READ_PHONE_STATE)) {
							// Phone ID
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][18]);
						}						
						if (permList[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Storage
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][19]);
						}						
						if (permList[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
							// Location
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][20]);
						}						
						if (permList[i].equals(Manifest.permission.SEND_SMS)) {
							// SMS
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][21]);
						}						
						if (permList[i].equals(Manifest.permission.GET_ACCOUNTS)) {
							// Profile
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][22]);
						}
						if (permList[i].equals(Manifest.permission.CAMERA)) {
							// Camera
							confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][34]);
						}

						confirmMsg = confirmMsg + "\n\n";
					}
				}
				
				// Title
				TextView title  = new TextView(GamePermission.activity);

				// Change title
				title.setBackgroundColor(Color.GRAY);
				title.setPadding(10, 10, 10, 10);
				title.setGravity(Gravity.CENTER);
				title.setTextColor(Color.WHITE);
				title.setTextSize(20.0f);
				
				
				// Confirm question
				confirmMsg = confirmMsg + activity.getString(stringIds[languageIndex][23]);
				
				// SHow the dialog
				final String back_key_msg = activity.getString(stringIds[languageIndex][24]);
				AlertDialog.Builder dialog = new AlertDialog.Builder(GamePermission.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
				
				AlertDialog alert;
				dialog.setPositiveButton(activity.getString(stringIds[languageIndex][3]),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{	
								// Requests the list passed in; checkPermissions passes its fresh
								// filter of the static list.
								requestPermissions(permList, 0);
							}
						});
				// Same rule as showDeniedDialog. Null from the step-1 filter picks the title at
				// entry 30 and result -1; anything else picks the title at entry 4 and result -2.
				if (filterUngrantedPermissions(permissionList, 1) == null) {
					title.setText(activity.getString(stringIds[languageIndex][30]));
					dialog.setNegativeButton(activity.getString(stringIds[languageIndex][1]),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{	
									// Deny
									setResult(-1);
									// Declining ends the screen without another request.
									finish();
								}
							});
				} else {
					title.setText(activity.getString(stringIds[languageIndex][4]));
					dialog.setNegativeButton(activity.getString(stringIds[languageIndex][1]),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{	
									// Deny
									setResult(-2);
									finish();
								}
							});
				}				
				dialog.setIcon(activity.getDrawable(R.drawable.icon));

				dialog.setCustomTitle(title);				
				dialog.setMessage(confirmMsg);
				alert = dialog.create();
				
		 		alert.setCancelable(false);
		 		alert.setCanceledOnTouchOutside(false);
		 		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					    @Override
				        public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) 
					    {
				    		if (keyCode == KeyEvent.KEYCODE_BACK) 
				            {
				    			 // back key pressed
				    			 Toast.makeText(getApplicationContext(), back_key_msg, Toast.LENGTH_SHORT).show();  
				            }
				            return true;
				        }
					});
				alert.show();
			}
		});
	}
	
	/**
	 * If the app is not initialized, hands off to MainActivity and closes. Otherwise it stores
	 * this instance and runs the first permission step.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
                        
                        // Starts the package's MainActivity in a new task that clears the old one,
                        // marked with StartFromOutMem "Yes", and finishes without setting a
                        // result.
                        if(!UtilsWrapper.appInitialized)
                        {
                                Intent myIntent = new Intent();
                                myIntent.putExtra("StartFromOutMem", "Yes");
                                // The class name is the package name plus ".MainActivity", so the
                                // target activity must sit in the package's root.
                                myIntent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);             
                                startActivity(myIntent);
                                finish();
                        }
                        else
                        {
				// Must come before resolveLanguageAndPermissions, since every dialog method goes
				// through this field.
				activity = this;
				
				// Permissions passed by the caller
				Bundle extras = getIntent().getExtras();
				// A missing "permission" array gives null, which makes
				// resolveLanguageAndPermissions return without showing anything.
				String[] permList = extras.getStringArray("permission");
				
				// Step2: init permission list
				resolveLanguageAndPermissions(permList);
				
				// Runs after the first dialog may already be up; the flag only changes later, from
				// a button press.
				userConfirmed = false;
			
                        }
    }   
	
    /**
     * Handles both the main request (code 0) and the follow-ups (code 1). For each answered
     * permission it sets the matching UtilsWrapper grant flag; for the six handled kinds it also
     * stores the denial flag that canRequestPermissions reads.
     */
    @Override 
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
                
	        // permissions and grantResults are parallel arrays. When they are empty nothing is
	        // recorded, but the check after the loop still runs for code 0.
	        for (int i=0; i< permissions.length; i++) {
                        
			// The three follow-up permissions only update flags and store no denial preference.
			// They are never in the filtered lists, so they play no part in canRequestPermissions.
			if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				UtilsWrapper.readStorageGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
			}
			if (permissions[i].equals(Manifest.permission.READ_SMS)) {
				UtilsWrapper.readSmsGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
			}
			if (permissions[i].equals(Manifest.permission.RECEIVE_SMS)) {
				UtilsWrapper.receiveSmsGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
			}
			if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
			            UtilsWrapper.phoneStateGranted = true;
				    
				} else {
					UtilsWrapper.phoneStateGranted = false;
				}
				// Stores true when denied and false when granted, so a later grant clears an
				// earlier denial.
				UtilsWrapper.setPreference("game_permission_denied", !UtilsWrapper.phoneStateGranted, permissions[i]);   
			}
                        
			 if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				    UtilsWrapper.writeStorageGranted = true;
				    // Granting write storage also starts a separate request for read storage, whose
				    // answer (request code 1) sets readStorageGranted.
				    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
				} else {
					UtilsWrapper.writeStorageGranted = false;
				}
				UtilsWrapper.setPreference("game_permission_denied", !UtilsWrapper.writeStorageGranted, permissions[i]);  
			}     
                        
    		// Location, accounts and camera below follow the phone-state pattern, with no
    		// follow-up request.
    		if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
			            UtilsWrapper.locationGranted = true;
				    
				} else {
					UtilsWrapper.locationGranted = false;
				}
				UtilsWrapper.setPreference("game_permission_denied", !UtilsWrapper.locationGranted, permissions[i]);   
			}
    		if (permissions[i].equals(Manifest.permission.SEND_SMS)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				    UtilsWrapper.sendSmsGranted = true;
				    // Same pattern as storage: the follow-up's answer sets the SMS read/receive flags.
				    requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 1);
				} else {
					UtilsWrapper.sendSmsGranted = false;
				}
				UtilsWrapper.setPreference("game_permission_denied", !UtilsWrapper.sendSmsGranted, permissions[i]);   
			}
    		if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				    UtilsWrapper.accountsGranted = true;
				    
				} else {
					UtilsWrapper.accountsGranted = false;          
				}
				
				UtilsWrapper.setPreference("game_permission_denied", !UtilsWrapper.accountsGranted, permissions[i]);   
			}
			if (permissions[i].equals(Manifest.permission.CAMERA)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					UtilsWrapper.cameraGranted = true;
				} else {
					UtilsWrapper.cameraGranted = false;
				}
				UtilsWrapper.setPreference("game_permission_denied", !UtilsWrapper.cameraGranted, permissions[i]);   
			} 
	    }

	    
		// Re-runs the check against the step-0 list saved by resolveLanguageAndPermissions.
		// Permissions granted in this round drop out, and only the rest are asked again or
		// reported. A follow-up's answer (request code 1) leaves the screen as it is.
		if (requestCode == 0)
			checkPermissions();	

}	    
}
