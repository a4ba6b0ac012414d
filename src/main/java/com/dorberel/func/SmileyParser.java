/*
 * Replaces bracketed smiley codes in text with inline images. The constructor pairs each code with
 * the drawable at the same index in a map. replace then scans the text for bracketed runs and
 * attaches an image span wherever a run is a known code, leaving the characters themselves
 * untouched.
 */
package com.dorberel.func;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.dorberel.app.R;

public class SmileyParser {
	private static final String[] CODES = { "[呲牙]", "[可爱]", "[折磨]", "[难过]",
			"[流汗]", "[憨笑]", "[大哭]", "[惊讶]", "[害羞]", "[微笑]", "[偷笑]",
			"[调皮]", "[晕]", "[哭]", "[奋斗]", "[哈欠]", "[再见]", "[白眼]",
			"[大嘴]", "[鄙视]", "[闭嘴]", "[擦汗]", "[大兵]", "[鼓掌]", "[打哈气]",
			"[坏笑]", "[扣鼻]", "[困]", "[阴险]", "[亲亲]", "[色]", "[熟睡]" };
	/**
	 * FACES must line up index by index with CODES. Both hold 32 entries, and if FACES were
	 * shorter than CODES the constructor would throw.
	 */
	private static final int[] FACES = { R.drawable.lol, R.drawable.loveliness,
			R.drawable.mad, R.drawable.sad, R.drawable.sweat,
			R.drawable.biggrin, R.drawable.cry, R.drawable.shocked,
			R.drawable.shy, R.drawable.smile, R.drawable.titter,
			R.drawable.tongue, R.drawable.yun, R.drawable.ku,
			R.drawable.fendou, R.drawable.ha, R.drawable.baibai,
			R.drawable.baiyan, R.drawable.baoya, R.drawable.bishi,
			R.drawable.bizui, R.drawable.chahan, R.drawable.dabing,
			R.drawable.guzhang, R.drawable.haqian, R.drawable.huaixiao,
			R.drawable.koubi, R.drawable.kun, R.drawable.yinlian,
			R.drawable.qinqin, R.drawable.se, R.drawable.shui };
	/**
	 * Matches a '[', one or more characters that are not brackets, then a ']'. In "[[微笑]" the
	 * match starts at the second '[', and "[]" never matches.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	private Context mContext;
	private HashMap<String, Integer> mMap = new HashMap<String, Integer>();

	public SmileyParser(Context context) {
		mContext = context;
		for (int i = 0; i < CODES.length; i++) {
			mMap.put(CODES[i], FACES[i]);
		}
	}

	public CharSequence replace(String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = PATTERN.matcher(text);
		while (matcher.find()) {
			Integer resId = mMap.get(matcher.group());
			if (resId != null) {
				// The span covers the whole code, brackets included, so in "ab[微笑]" the image
				// covers characters 2 through 5. Unknown codes such as "[x]" stay as plain text.
				// Exclusive edges stop text typed next to the code from joining the span.
				builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
