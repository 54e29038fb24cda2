package com.zalrebex.zangi.utils;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.items.NumberedLabel;

import java.util.ArrayList;

public class SmileyProvider {
	
	private ArrayList<NumberedLabel> smileys;
	
	public SmileyProvider() {
		
		smileys = new ArrayList<NumberedLabel>();
		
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
	
	public NumberedLabel getSmiley(int index) {
		return smileys.get(index);
	}
	
	public ArrayList<NumberedLabel> getSmileys() {
		return smileys;
	}
}
