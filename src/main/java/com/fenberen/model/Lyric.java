package com.fenberen.model;

import android.graphics.Paint;

import com.fenberen.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lyric read from an .lrc file: its timed lines in the order they are sung, headed by a line
 * with the track's title that is shown until the first line starts.
 */
public class Lyric {

	/**
	 * A time tag, [mm:ss], [mm:ss.xx] or [mm:ss.xxx].
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
	private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

	private List<Sentence> list = new ArrayList<Sentence>();
	/**
	 * How many lines take a second row in the lyric view, all told.
	 */
	private int wraps;

	/**
	 * Reads file (UTF-8, as the app writes it). A line may carry several time tags; [offset:ms]
	 * makes every line start ms earlier. Each line ends where the next one starts, the last one at
	 * the end of the track (item's duration) if that is later. A file without timed lines, or one
	 * that cannot be read, gives an empty lyric. width and paint are the lyric view's: a line
	 * wider than width takes a second row there.
	 */
	public Lyric(File file, PlayListItem item, int width, Paint paint) {
		List<Sentence> lines = new ArrayList<Sentence>();
		long offset = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher om = OFFSET_TAG.matcher(line);
				if (om.find()) {
					offset = Long.parseLong(om.group(1).replace("+", ""));
					continue;
				}
				Matcher m = TIME_TAG.matcher(line);
				ArrayList<Long> times = new ArrayList<Long>();
				int end = 0;
				// the time tags stand at the start of the line, the text follows them
				while (m.find() && m.start() == end) {
					times.add(parseTime(m.group(1), m.group(2), m.group(3)));
					end = m.end();
				}
				String content = line.substring(end).trim();
				for (Long t : times) {
					lines.add(new Sentence(content, t, 0));
				}
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "read lyric Error: " + file, e);
			lines.clear();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
			}
		}
		if (lines.isEmpty())
			return;

		Collections.sort(lines, new Comparator<Sentence>() {
			public int compare(Sentence a, Sentence b) {
				return a.getFromTime() < b.getFromTime() ? -1 : (a.getFromTime() == b.getFromTime() ? 0 : 1);
			}
		});
		String title = item.getTitle() == null ? "" : item.getTitle();
		if (item.getCreator() != null && item.getCreator().length() > 0)
			title = title + " - " + item.getCreator();
		list.add(new Sentence(title, 0, 0));
		for (Sentence s : lines) {
			list.add(new Sentence(s.getContent(), Math.max(0, s.getFromTime() - offset), 0));
		}
		for (int i = 0; i < list.size() - 1; i++) {
			list.get(i).setToTime(list.get(i + 1).getFromTime());
		}
		Sentence last = list.get(list.size() - 1);
		last.setToTime(item.getDuration() > last.getFromTime() ? item.getDuration() : Long.MAX_VALUE);

		for (Sentence s : list) {
			s.setWrapLen(wraps);
			if (isWrapped(s, width, paint))
				wraps++;
		}
	}

	private static long parseTime(String min, String sec, String frac) {
		long ms = (Long.parseLong(min) * 60 + Long.parseLong(sec)) * 1000;
		if (frac != null) {
			// .x is tenths, .xx hundredths, .xxx thousandths
			if (frac.length() > 3)
				frac = frac.substring(0, 3);
			long f = Long.parseLong(frac);
			for (int i = frac.length(); i < 3; i++)
				f *= 10;
			ms += f;
		}
		return ms;
	}

	/**
	 * The lyric view breaks a line once, where the text no longer fits width.
	 */
	private static boolean isWrapped(Sentence s, int width, Paint paint) {
		String text = s.getContent();
		return paint.breakText(text, true, width, null) < text.length();
	}

	public List<Sentence> getList() {
		return list;
	}

	/**
	 * The index of the line sung at time t (ms): the last line that has started by then, 0 before
	 * the first one. The found line's getNowWrapLen() then tells how far its second row (if any) has
	 * scrolled by.
	 */
	public int getNowSentenceIndex(long t) {
		int index = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getFromTime() <= t)
				index = i;
			else
				break;
		}
		if (index < list.size()) {
			Sentence s = list.get(index);
			int extra = (index + 1 < list.size() ? list.get(index + 1).getWrapLen() : wraps) - s.getWrapLen();
			float passed = s.getDuring() > 0 ? (float) (t - s.getFromTime()) / s.getDuring() : 0;
			s.setNowWrapLen(extra * Math.min(1f, Math.max(0f, passed)));
		}
		return index;
	}
}
