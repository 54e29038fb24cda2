/*
 * Holds a fixed list of bundled smileys, each pairing a drawable id (kept in NumberedLabel's
 * count) with its text code (kept as its label). The smileys map to sticker ids by list position.
 * The static helpers build a fresh provider on each call, so sticker ids follow the constructor's
 * order.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.items.NumberedLabel;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyProvider {
	
	private ArrayList<NumberedLabel> smileys;
	
	public SmileyProvider() {
		
		smileys = new ArrayList<NumberedLabel>();
		
		// Paired by index with smileyHex below. Both arrays must keep the same length and order,
		// since the loop walks smileyId's length.
		Integer[] smileyId = {
				R.drawable.hand_like_smile,
				R.drawable.hand_dislike_smile,
				R.drawable.question_smile,
				R.drawable.hehe_smile,
				R.drawable.kiss2_smile,
				R.drawable.cant_talk_smile,
		};
		
		String[] smileyHex = {
				"(LIKE)",
				"(DISLIKE)",
				"<?",
				"|D",
				"(LIPS)",
				":X"
		};

		for(int i=0;i<smileyId.length;i++) {
			NumberedLabel temp = new NumberedLabel();
			temp.setCount(smileyId[i]);
			temp.setLabel(smileyHex[i]);
			smileys.add(temp);
		}
	}
	
	/** Stickers of the bundled smileys have the ids from this on, in the smileys' order. */
	private static final int FIRST_STICKER_ID = 1000;
	private static final int STICKER_HEIGHT_DP = 100;

	/** The sticker id of each smiley code, e.g. "(LIKE)" to "1000". */
	public static Map<String, String> getStickerMap() {
		Map<String, String> map = new HashMap<>();
		ArrayList<NumberedLabel> smileys = new SmileyProvider().getSmileys();
		for (int i = 0; i < smileys.size(); i++) {
			map.put(smileys.get(i).getLabel(), String.valueOf(FIRST_STICKER_ID + i));
		}
		return map;
	}

	public static int getStickerHeight(String stickerInfo) {
		// Every sticker is 100 dp high, converted to pixels; the info argument is ignored.
		return UiHelper.dpToPxInt(STICKER_HEIGHT_DP);
	}

	/** Shows the bundled sticker the info names by its id; placeholderRes, when not 0, else. */
	public static void loadSticker(String stickerInfo, ImageView view, int placeholderRes) {
		if (view == null) {
			return;
		}
		// The first run of digits in the info is the sticker id: "s1003" gives index 3, the fourth
		// smiley. No digits, or an id outside 1000 to 1005, falls back to the placeholder. A digit
		// run too long for an int makes parseInt throw.
		Matcher matcher = Pattern.compile("\\d+").matcher(stickerInfo == null ? "" : stickerInfo);
		ArrayList<NumberedLabel> smileys = new SmileyProvider().getSmileys();
		int index = matcher.find() ? Integer.parseInt(matcher.group()) - FIRST_STICKER_ID : -1;
		if (index >= 0 && index < smileys.size()) {
			view.setImageResource(smileys.get(index).getCount());
		} else if (placeholderRes != 0) {
			view.setImageResource(placeholderRes);
		}
	}

	/**
	 * Throws for any index outside 0 to 5.
	 */
	public NumberedLabel getSmiley(int index) {
		return smileys.get(index);
	}
	
	/**
	 * Returns the provider's own list, so changes made to it affect this provider.
	 */
	public ArrayList<NumberedLabel> getSmileys() {
		return smileys;
	}
}
