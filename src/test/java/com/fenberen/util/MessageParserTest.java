package com.fenberen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.fenberen.iMusicConstant;

import com.fenberen.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageParserTest extends AppTestBase {

	@Test
	public void emoticonCodesBecomeImagesAndOtherBracketsStay() {
		MessageParser parser = new MessageParser(RuntimeEnvironment.getApplication());
		String rose = iMusicConstant.EMOTION_TEXT[63];
		assertEquals("好<img src=\"" + iMusicConstant.EMOTION_RES[63] + "\"/>[不是表情]",
				parser.parseEmotion("好" + rose + "[不是表情]"));
		Spanned shown = (Spanned) parser.parseHtmlMessage("好" + rose + "[不是表情]");
		ImageSpan[] faces = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, faces.length);
		assertNotNull(faces[0].getDrawable());
		assertEquals("[不是表情]", shown.toString().substring(shown.getSpanEnd(faces[0])));
	}
}
