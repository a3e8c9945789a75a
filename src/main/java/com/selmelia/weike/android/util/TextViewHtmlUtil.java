/*
 * Formats text for TextViews: it appends or prepends a colored suffix, colors a fixed-length
 * prefix, makes links clickable, and wraps or parses font and tel anchor HTML. Every formatting
 * path that takes a Context runs its SpannableString through changeToBQResoure. That method finds
 * each <img src='N'> tag and covers it with a CenteredImageSpan that imgLabelToBQ builds from a
 * drawable looked up by N. setFontLabel builds the markup that fontLabelToTextView later reads
 * back, halving the size attribute into sp.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.resourse.ImagesResource;
import com.selmelia.weike.android.util.originalcopy.Linkify;
import com.selmelia.weike.android.view.CenteredImageSpan;
import com.selmelia.weike.android.view.textview.CollapsibleTextView;
import com.selmelia.weike.android.view.textview.CustomURLSpan;
import com.selmelia.weike.android.view.textview.CustomURLTextView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public abstract class TextViewHtmlUtil {

	/**
	 * 设置文本超链
	 * 
	 * @param textView
	 * @param htmlLinkText
	 */
	public static void setTextWordLink(TextView textView, String htmlLinkText, Context context) {
		// Html.fromHtml turns anchor tags into URL spans, and the movement method set next is what
		// lets taps on them reach the links.
		textView.setText(Html.fromHtml(htmlLinkText));
		textView.setMovementMethod(CustomLinkMovementMethod.getInstance(context));
	}

	/**
	 * Returns nothing; it joins txt and appendTxt, colors only the appendTxt part, and swaps
	 * emoticon tags for images. Example: txt "abc", appendTxt "12", append false gives "abc12"
	 * with color on 3..5; append true gives "12abc" with color on 0..2.
	 */
	public static void setTextColor(Context context, TextView textView, String txt, String appendTxt, boolean append,
			String color) {
		// When txt is empty, appendTxt is shown as plain text with no color or emoticon images.
		if (Validators.isEmpty(txt) && Validators.isEmpty(appendTxt)) {
			textView.setText("");
		} else if (Validators.isEmpty(txt)) {
			textView.setText(appendTxt);
		} else {
			if (appendTxt == null) {
				appendTxt = "";
			}
			String finalStr = txt + appendTxt;
			if (append) {
				finalStr = appendTxt + txt;
			}
			SpannableString sstr = new SpannableString(finalStr);

			// Image spans are placed on the joined string, so they land at the right offsets
			// whichever order append picks.
			if (context != null) {
				changeToBQResoure(context, finalStr, sstr, 0, 0);
			}

			if (Validators.isEmpty(appendTxt)) {
				textView.setText(sstr);
			} else {
				// The color must be a "#"-prefixed string accepted by Color.parseColor; a value
				// without "#" leaves the text uncolored, and a malformed one after "#" makes
				// parseColor throw.
				if (!Validators.isEmpty(color) && color.startsWith("#")) {
					ForegroundColorSpan what = new ForegroundColorSpan(Color.parseColor(color));
					int start = 0;
					int end = 0;
					if (append) {
						start = 0;
						end = appendTxt.length();
					} else {
						start = txt.length();
						end = sstr.length();
					}

					sstr.setSpan(what, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

					textView.setText(sstr);
				} else {
					textView.setText(sstr);
				}
			}

		}
	}

	/**
	 * 设置标签文本显示格式
	 * @param context
	 * @param content
	 * @param tv
	 * @param key
	 */
	public static void setTextFinalVersionVote(final Context context, CollapsibleTextView content,
			CustomURLTextView tv, String key, boolean addLink) {

		// Without a collapsible view, the text goes straight to tv through the TextView vote
		// overload, which keeps the red label.
		if (content == null) {
			setTextFinalVersionVote(context, tv, key, addLink);
			return;
		}
		if (Validators.isEmpty(key)) {
			tv.setText("");
		} else {
			// Links, then emoticon images, then the color span are all layered onto this one
			// SpannableString before it is shown.
			SpannableString sstr = new SpannableString(key);
			if (addLink) {
				Linkify.addLinks(sstr, 15);
			}
			if (context != null) {
				changeToBQResoure(context, key, sstr, 0, 0);
			}
			ForegroundColorSpan what = new ForegroundColorSpan(Color.parseColor("#de1c1c"));
			// The color span covers fixed offsets 0..7, so key needs at least 7 characters or
			// setSpan throws.
			sstr.setSpan(what, 0, 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			content.setText(sstr);
			// The movement method goes on tv while the styled text goes on content.
			tv.setMovementMethod(MyLinkMovementMethod.getInstance());
		}
	}
	/**
	 * 设置文本显示格式
	 *
	 * @param context
	 * @param content
	 * @param tv
	 * @param key
	 */
	public static void setTextFinalVersion(final Context context, CollapsibleTextView content, CustomURLTextView tv,
			String key, boolean addLink) {

		// Without a collapsible view the TextView overload handles the whole job, including its
		// own empty-key case.
		if (content == null) {
			setTextFinalVersion(context, tv, key, addLink);
			return;
		}
		if (Validators.isEmpty(key)) {
			tv.setText("");
		} else {
			SpannableString sstr = new SpannableString(key);
			if (addLink) {
				Linkify.addLinks(sstr, 15);
			}
			if (context != null) {
				changeToBQResoure(context, key, sstr, 0, 0);
			}

			content.setText(sstr);
			tv.setMovementMethod(MyLinkMovementMethod.getInstance());
		}
	}
	
	public static void setTextFinalVersion(final Context context, TextView tv,
			String key, boolean addLink) {
		if (Validators.isEmpty(key)) {
			tv.setText("");
		} else {
			SpannableString sstr = new SpannableString(key);
			if(addLink){
				Linkify.addLinks(sstr, 15);
			}
			if (context != null) {
				changeToBQResoure(context, key, sstr, 0, 0);
			}
	
			tv.setText(sstr);
			// Set after the text so link spans added by Linkify respond to taps.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}


	/**
	 * 设置文本显示格式
	 *
	 * @param context
	 * @param tv
	 * @param key
	 */
	public static void setTextFinalVersionVote(final Context context, TextView tv, String key, boolean addLink) {
		if (Validators.isEmpty(key)) {
			tv.setText("");
		} else {
			SpannableString sstr = new SpannableString(key);
			if (addLink) {
				Linkify.addLinks(sstr, 15);
			}
			if (context != null) {
				changeToBQResoure(context, key, sstr, 0, 0);
			}

			ForegroundColorSpan what = new ForegroundColorSpan(Color.parseColor("#de1c1c"));
			sstr.setSpan(what, 0, 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			tv.setText(sstr);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Colors the first 4 characters, so a non-empty key shorter than 4 makes setSpan throw;
	 * end-ellipsizing keeps the colored start visible when the text is cut.
	 */
	public static void setTextFirst1(final Context context, TextView tv,
			String key, boolean addLink) {
		if (Validators.isEmpty(key)) {
			tv.setText("");
		} else {
			SpannableString sstr = new SpannableString(key);
			ForegroundColorSpan what = new ForegroundColorSpan(Color.parseColor("#ff2c2c"));
			sstr.setSpan(what, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			tv.setText(sstr);
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * Same as setTextFirst1 except for the color value.
	 */
	public static void setTextFirst2(final Context context, TextView tv,
			String key, boolean addLink) {
		if (Validators.isEmpty(key)) {
			tv.setText("");
		} else {
			SpannableString sstr = new SpannableString(key);
			ForegroundColorSpan what = new ForegroundColorSpan(Color.parseColor("#fe761c"));
			sstr.setSpan(what, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			tv.setText(sstr);
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * 设置文本显示格式
	 * 
	 * @param context
	 * @param content
	 * @param key
	 */
	public static void setTextFinalVersion(final Context context, CustomURLTextView content, String key, boolean addLink) {
		if (Validators.isEmpty(key)) {
			content.setText("");
		} else {
			SpannableString sstr = new SpannableString(key);
			if(addLink){
				Linkify.addLinks(sstr, 15);
			}
			if (context != null) {
				changeToBQResoure(context, key, sstr, 0, 0);
			}
			
			content.setText(sstr);
			// Without links the view keeps its current movement method.
			if (addLink) {
				content.setMovementMethod(MyLinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * Each Patterns.WEB_URL match in otext gets a CustomURLSpan carrying the matched text. otext
	 * must be the same text as ssb, because match offsets are used directly as span offsets.
	 */
	public static void addURLLink(String otext, SpannableString ssb) {
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(otext);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			ssb.setSpan(new CustomURLSpan(m.group()), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}

	/**
	 * w and h both 0 mean draw at the drawable's own size; any other pair sets explicit bounds,
	 * even if one of them is 0. Example: "hi<img src='3'>" matches at 2..15 with id "3", and if 3
	 * is within Constants.imageNames and mapped, the 13 tag characters draw as one image.
	 */
	public static void changeToBQResoure(Context context, String content, SpannableString spannableStringBuilder, int w,
			int h) {
		// 匹配<img src='1'>形式的表情标签
		// The id has 1 to 9 digits, so it always parses to an int. A tag with an empty or longer id
		// has no emoticon and stays as text.
		Pattern patternBQ = Pattern.compile("<img\\s+src='(\\d{1,9})'>");
		Matcher matcherBQ = patternBQ.matcher(content);
		while (matcherBQ.find()) {
			int start = matcherBQ.start();
			int end = matcherBQ.end();
			CenteredImageSpan imageSpan = null;
			String group = matcherBQ.group(1);
			int index = Integer.parseInt(group);
			// The id must index within Constants.imageNames and also exist in the resource map
			// inside imgLabelToBQ; failing either leaves the tag visible as text.
			if (index < Constants.imageNames.length) {
				if (w == 0 && h == 0) {
					imageSpan = imgLabelToBQ(context, matcherBQ);
				} else {
					imageSpan = imgLabelToBQ(context, matcherBQ, w, h);
				}
			}
			if (imageSpan != null) {
				// EXCLUSIVE_EXCLUSIVE keeps text typed next to the tag from joining the image
				// span.
				spannableStringBuilder.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * 
	 * @param textView
	 * @param htmlStr
	 *            包含<img src='1'>的html内容
	 * @param w
	 *            图片的宽
	 * @param h
	 *            图片的高
	 */
	public static void setTextByBqImg(Context context, TextView textView, String htmlStr, int w, int h) {
		if (Validators.isEmpty(htmlStr)) {
			textView.setText("");
		} else {
			SpannableString sstr = new SpannableString(htmlStr);
			if (context != null) {
				changeToBQResoure(context, htmlStr, sstr, w, h);
			}
			textView.setText(sstr);
		}
	}

	/**
	 * 用于草稿箱
	 * 
	 * @param context
	 * @param textView
	 * @param htmlStr
	 * @param w
	 *            图片宽
	 * @param h
	 *            图片高
	 */
	public static void setTextByBqImgForDraft(Context context, TextView textView, String htmlStr, int w, int h) {
		if (Validators.isEmpty(htmlStr)) {
			textView.setText("");
		} else {
			SpannableString sstr = new SpannableString(htmlStr);
			ForegroundColorSpan what = new ForegroundColorSpan(Color.RED);
			// Colors the first 4 characters before images are laid over them, so htmlStr needs at
			// least 4 characters or setSpan throws.
			sstr.setSpan(what, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			if (context != null) {
				changeToBQResoure(context, htmlStr, sstr, w, h);
			}
			textView.setText(sstr);
		}
	}

	/**
	 * 封装font标签
	 * 
	 * @param color
	 *            要改变的颜色
	 * @param size
	 *            要改变的大小
	 * @param plainText
	 *            要显示的文本内容
	 * @param labelTag
	 *            为2时在文本外加上<a href='tel:...'>链接，其他值不加
	 * @return
	 */
	public static String setFontLabel(String color, int size, String plainText, int labelTag) {
		// color is written after a literal "#", so callers pass it without one. Example: ("333",
		// 30, "123", 2) returns <font color='#333' size='30'><a href='tel:123'>123</a></font>.
		if (Validators.isEmpty(plainText)) {
			return "";
		}

		switch (labelTag) {
		case 2: {
			plainText = "<a href='tel:" + plainText + "'>" + plainText + "</a>";
			break;
		}

		default:
			break;
		}

		return "<font color='#" + color + "' size='" + size + "'>" + plainText + "</font>";

	}

	/**
	 * The map is keyed by the id digits as a string. The span receives the full matched tag text
	 * together with a drawable bounded to its intrinsic size. It returns null when the id has no
	 * resource.
	 */
	public static CenteredImageSpan imgLabelToBQ(Context context, Matcher matcherBQ) {
		Map<String, Integer> weiXinToolImages2ResidMap = ImagesResource.getWeiXinToolImages2ResidMap();
		String id = matcherBQ.group(1);
		Integer resId = weiXinToolImages2ResidMap.get(id);
		CenteredImageSpan imageSpan = null;
		if (resId != null) {
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			imageSpan = new CenteredImageSpan(drawable, matcherBQ.group());
		}
		return imageSpan;
	}

	/**
	 * 
	 * @param context
	 * @param matcherBQ
	 * @param w
	 *            图片宽
	 * @param h
	 *            图片高
	 * @return
	 */
	public static CenteredImageSpan imgLabelToBQ(Context context, Matcher matcherBQ, int w, int h) {
		Map<String, Integer> weiXinToolImages2ResidMap = ImagesResource.getWeiXinToolImages2ResidMap();
		String id = matcherBQ.group(1);
		Integer resId = weiXinToolImages2ResidMap.get(id);
		CenteredImageSpan imageSpan = null;
		if (resId != null) {
			Drawable drawable = context.getResources().getDrawable(resId);
			// Bounds are exactly w by h pixels, so the image is stretched and its own aspect ratio
			// is not kept.
			drawable.setBounds(0, 0, w, h);
			imageSpan = new CenteredImageSpan(drawable, matcherBQ.group());
		}
		return imageSpan;
	}

	/**
	 * 将包含font的文本，即设置了文本颜色与大小的，设置到TextView中显示
	 * 
	 * @param allStr
	 *            <font color='#fff' size='30'>xxx</font>
	 */
	@SuppressWarnings("deprecation")
	public static TextView fontLabelToTextView(Context context, String allStr) {

		// Only the first font element and the first anchor are looked at; nested or later ones
		// don't change the size or link handling.
		Document doc = Jsoup.parse(allStr);
		Element fon = doc.select("font").first();
		org.jsoup.nodes.Element anchor = doc.select("a").first();
		TextView textView = new TextView(context);
		textView.setIncludeFontPadding(false);
		// These are defaults: color and 17sp stay unless the font size parses, and the color is
		// never taken from the markup.
		textView.setTextColor(context.getResources().getColor(R.color.color_sub_menu));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		if (anchor != null) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		if (fon != null) {
			String attr = fon.attr("size");
			try {
				// Integer division halves the size attribute: 30 gives 15sp and 31 also gives
				// 15sp. A missing or non-numeric size is logged and the 17sp default is kept.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(attr) / 2);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				LogUtils.debug("TextViewHtmlUtil", "font label TO Textview:" + allStr);
			}
			textView.setText(Html.fromHtml(allStr));

		} else {
			// With no font element the string is shown raw, tags included, and no HTML parsing is
			// done.
			textView.setText(allStr);
		}

		return textView;
	}

}
