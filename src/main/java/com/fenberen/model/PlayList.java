package com.fenberen.model;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The tracks of a radio or a local list and the one selected to play. Moving past the end goes
 * round to the start, and before the start to the end.
 */
public class PlayList implements Serializable, Cloneable {

	private ArrayList<PlayListItem> items = new ArrayList<PlayListItem>();
	/**
	 * Index of the selected track; an index outside the list selects nothing.
	 */
	private int selected = 0;
	/**
	 * Set once the radio has no more tracks to load, so the list only repeats itself.
	 */
	private boolean repeat;
	private boolean local;//从本地数据库读出的列表
	private int sourceType;//来源类型, 4为本地音乐
	private int totalPlayListSize;//电台的歌曲总数
	private int totalNum;//搜索结果总数

	/**
	 * A new list object holding the same tracks, so tracks can be added, removed and selected in
	 * the copy without touching this list.
	 */
	@Override
	public Object clone() {
		try {
			PlayList list = (PlayList) super.clone();
			list.items = new ArrayList<PlayListItem>(items);
			return list;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public void addItem(PlayListItem item) {
		items.add(item);
	}

	public void remove(PlayListItem item) {
		items.remove(item);
	}

	/**
	 * Puts item in place of the track at index.
	 */
	public void replace(PlayListItem item, int index) {
		items.set(index, item);
	}

	public int indexOf(PlayListItem item) {
		return items.indexOf(item);
	}

	public ArrayList<PlayListItem> getItems() {
		return items;
	}

	public int getSize() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * The track at index, or null when index is outside the list.
	 */
	public PlayListItem getTrack(int index) {
		if (index >= 0 && index < items.size())
			return items.get(index);
		return null;
	}

	public PlayListItem getPlayListeItemByTrackId(int trackId) {
		for (PlayListItem item : items) {
			if (item != null && item.getTrackId() == trackId)
				return item;
		}
		return null;
	}

	/**
	 * The tracks from before places ahead of the selected one to after places behind it, cut at
	 * the ends of the list.
	 */
	public ArrayList<PlayListItem> getPlayListByCurrentIndex(int before, int after) {
		int from = Math.max(0, selected - before);
		int to = Math.min(items.size(), selected + after + 1);
		if (from >= to)
			return new ArrayList<PlayListItem>();
		return new ArrayList<PlayListItem>(items.subList(from, to));
	}

	/**
	 * Selects index; an index outside the list leaves the selection as it is.
	 */
	public void select(int index) {
		if (index >= 0 && index < items.size())
			selected = index;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public PlayListItem getSelectedTrack() {
		return getTrack(selected);
	}

	/**
	 * The index selectNext() moves to: the following one, after the last the first.
	 */
	public int getNextIndex() {
		if (items.isEmpty())
			return 0;
		return (selected + 1) % items.size();
	}

	private int getPrevIndex() {
		if (items.isEmpty())
			return 0;
		return selected > 0 ? selected - 1 : items.size() - 1;
	}

	public PlayListItem getNextTrack() {
		return getTrack(getNextIndex());
	}

	public PlayListItem getPrevTrack() {
		return getTrack(getPrevIndex());
	}

	public void selectNext() {
		if (!items.isEmpty())
			selected = getNextIndex();
	}

	public void selectPrev() {
		if (!items.isEmpty())
			selected = getPrevIndex();
	}

	/**
	 * Moves on to the next track that can be played: one that is there and either downloaded or
	 * has a location to stream from. When no track can be played, the selection goes once round
	 * the list and ends where it began.
	 */
	public void selectNextDetail() {
		for (int i = 0; i < items.size(); i++) {
			selectNext();
			PlayListItem item = getSelectedTrack();
			if (item != null && (item.isDownloaded() || item.getPlayableLocation().length() > 0))
				return;
		}
	}

	/**
	 * Sorts by title in the Chinese collation order (pinyin); tracks without a title go last.
	 */
	public void sortItemsAsTitle() {
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(items, new Comparator<PlayListItem>() {
			public int compare(PlayListItem a, PlayListItem b) {
				String ta = a == null ? null : a.getTitle();
				String tb = b == null ? null : b.getTitle();
				if (ta == null || tb == null)
					return ta == null ? (tb == null ? 0 : 1) : -1;
				return collator.compare(ta, tb);
			}
		});
	}

	/**
	 * Sorts the oldest track (smallest insert time) first.
	 */
	public void sortItemsAsInsertTime() {
		Collections.sort(items, new Comparator<PlayListItem>() {
			public int compare(PlayListItem a, PlayListItem b) {
				long ta = a.getInsertTime();
				long tb = b.getInsertTime();
				return ta < tb ? -1 : (ta == tb ? 0 : 1);
			}
		});
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public int getSourceType() {
		return sourceType;
	}

	/**
	 * Set by the database for the lists it loads (4 for local music).
	 */
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getTotalPlayListSize() {
		return totalPlayListSize;
	}

	public void setTotalPlayListSize(int totalPlayListSize) {
		this.totalPlayListSize = totalPlayListSize;
	}
}
