package com.fenberen;

import android.os.Environment;

import com.fenberen.activity.PersonInfoActivity_new;
import com.fenberen.activity.TopRadioActivity;
import com.fenberen.activity.iMusicPlayerActivity;

/**
 * 全局常量
 */
public class iMusicConstant {

	/**
	 * 程序在SD卡上的根目录，以"/"结尾；各功能在其下建子目录（Face/、Temp/、Cache/等）。
	 */
	public static final String BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/fenberen/";

	/**
	 * 缓存图片文件名的后缀，例如 "a.png" 存为 "a.png_temp.jpg"。
	 */
	public static final String TEMP_IMAGE_SUFFIX = "_temp.jpg";

	/**
	 * 距离、热度等级图标，等级从1开始：COLOR_ICONS[level - 1]
	 */
	public static final int[] COLOR_ICONS = { R.drawable.color_icon01, R.drawable.color_icon02,
			R.drawable.color_icon03, R.drawable.color_icon04, R.drawable.color_icon05,
			R.drawable.color_icon06, R.drawable.color_icon07, R.drawable.color_icon08 };

	/**
	 * 首页模块图标，服务器下发的Icon从1开始：INDEX_ICONS[icon - 1]
	 */
	public static final int[] INDEX_ICONS = { R.drawable.index_icon01, R.drawable.index_icon02,
			R.drawable.index_icon03, R.drawable.index_icon04, R.drawable.index_icon05,
			R.drawable.index_icon06 };

	/**
	 * 已完成任务的图标，与 TASK_UNFINISHED 一一对应
	 */
	public static final int[] TASK_FINISHED = { R.drawable.task_finished01, R.drawable.task_finished02,
			R.drawable.task_finished03, R.drawable.task_finished04, R.drawable.task_finished05,
			R.drawable.task_finished06 };

	/**
	 * 未完成任务的图标
	 */
	public static final int[] TASK_UNFINISHED = { R.drawable.task_unfinished01, R.drawable.task_unfinished02,
			R.drawable.task_unfinished03, R.drawable.task_unfinished04, R.drawable.task_unfinished05,
			R.drawable.task_unfinished06 };

	/**
	 * 有邻列表的图标，与 R.array.youlin_list_item_title 的每一项对应
	 */
	public static final int[] YOULIN_ICON = { R.drawable.youlin_icon01, R.drawable.youlin_icon02,
			R.drawable.youlin_icon03, R.drawable.youlin_icon04, R.drawable.youlin_icon05,
			R.drawable.youlin_icon06, R.drawable.youlin_icon07, R.drawable.youlin_icon08 };

	/**
	 * 录音音量图片，振幅 0..32767 映射为 6 * amplitude / 32768，即下标 0..5
	 */
	public static final int[] VOLUME = { R.drawable.volume01, R.drawable.volume02, R.drawable.volume03,
			R.drawable.volume04, R.drawable.volume05, R.drawable.volume06 };

	/**
	 * 表情图片，与 EMOTION_TEXT 按下标一一对应
	 */
	public static final int[] EMOTION_RES = { R.drawable.a000, R.drawable.a001, R.drawable.a002,
			R.drawable.a003, R.drawable.a004, R.drawable.a005, R.drawable.a006, R.drawable.a007,
			R.drawable.a008, R.drawable.a009, R.drawable.a010, R.drawable.a011, R.drawable.a012,
			R.drawable.a013, R.drawable.a014, R.drawable.a015, R.drawable.a016, R.drawable.a017,
			R.drawable.a018, R.drawable.a019, R.drawable.a020, R.drawable.a021, R.drawable.a022,
			R.drawable.a023, R.drawable.a024, R.drawable.a025, R.drawable.a026, R.drawable.a027,
			R.drawable.a028, R.drawable.a029, R.drawable.a030, R.drawable.a031, R.drawable.a032,
			R.drawable.a033, R.drawable.a034, R.drawable.a035, R.drawable.a036, R.drawable.a037,
			R.drawable.a038, R.drawable.a039, R.drawable.a040, R.drawable.a041, R.drawable.a042,
			R.drawable.a043, R.drawable.a044, R.drawable.a045, R.drawable.a046, R.drawable.a047,
			R.drawable.a048, R.drawable.a049, R.drawable.a050, R.drawable.a051, R.drawable.a052,
			R.drawable.a053, R.drawable.a054, R.drawable.a055, R.drawable.a056, R.drawable.a057,
			R.drawable.a058, R.drawable.a059, R.drawable.a060, R.drawable.a061, R.drawable.a062,
			R.drawable.a063 };

	/**
	 * 表情的文字代码。a000 是默认礼物图片（"送了《x》[礼物]"），a063 是鲜花（"送了一朵鲜花[玫瑰]"）。
	 */
	public static final String[] EMOTION_TEXT = { "[礼物]", "[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]",
			"[流泪]", "[害羞]", "[闭嘴]", "[睡]", "[大哭]", "[尴尬]", "[发怒]", "[调皮]", "[呲牙]", "[惊讶]",
			"[难过]", "[酷]", "[冷汗]", "[抓狂]", "[吐]", "[偷笑]", "[可爱]", "[白眼]", "[傲慢]", "[饥饿]",
			"[困]", "[惊恐]", "[流汗]", "[憨笑]", "[大兵]", "[奋斗]", "[咒骂]", "[疑问]", "[嘘]", "[晕]",
			"[折磨]", "[衰]", "[骷髅]", "[敲打]", "[再见]", "[擦汗]", "[抠鼻]", "[鼓掌]", "[糗大了]", "[坏笑]",
			"[左哼哼]", "[右哼哼]", "[哈欠]", "[鄙视]", "[委屈]", "[快哭了]", "[阴险]", "[亲亲]", "[吓]",
			"[可怜]", "[拥抱]", "[月亮]", "[太阳]", "[爱心]", "[心碎]", "[强]", "[音乐]", "[玫瑰]" };

	/**
	 * 首页模块按服务器下发的 target 打开的页面：0 电台播放，1 排名，2 用户主页。
	 * 8、9、10 由 AdapterForLinearLayout 单独处理，所以数组长度必须小于 8。
	 */
	public static final Class<?>[] ACTIVITY = { iMusicPlayerActivity.class, TopRadioActivity.class,
			PersonInfoActivity_new.class };

	/**
	 * 电台图片轮播的间隔（毫秒）
	 */
	public static final long MV_PLAYTIME_INTERVAL = 5000L;

	/**
	 * 正在新建（尚未发布）的频道所用的id
	 */
	public static final String NEWEDITCHANNEL_RADIOID = "0";

	/**
	 * 豆瓣应用的key和secret：本项目没有，这里只是占位。
	 */
	public static final String DOUBAN_API_KEY = "DOUBAN_API_KEY";
	public static final String DOUBAN_SECRET = "DOUBAN_SECRET";
}
