/*
 * Draws a song's lyric lines centred in the view and scrolls them so the current line sits near
 * the vertical middle. initLyric builds a Lyric from the item's local lyric file and takes its
 * sentence list; updateIndex is then fed the playback time to pick the current sentence and record
 * its start and duration; onDraw combines those with the view size from onSizeChanged and the
 * sizes and colours read in init. The Lyric is a static field shared by every LyricView, while
 * each view keeps its own list and index.
 */
package com.fenberen.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.model.Lyric;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.Sentence;

import java.io.File;
import java.util.List;

/**
 * 自定义歌词视图类
 *
 */
public class LyricView extends TextView {
    private static Lyric mLyric;
    /**
     * 文本画笔
     */
    private Paint mPaint;
    /**
     * 路径画笔
     */
    private Paint mPathPaint;
    /**
     * X坐标
     */
    private float mX;
    private long currentTime;
    private long currentDunringTime;
    private float middleY;
    
    private long sentenctTime;
    private int normalTextColor = 0xff888888;
    private int highlightTextColor = Color.RED;
    private int background = Color.BLACK;
    private float lyricSize = 15f;
    private float stepLength = 20f;
    private float gap;
    private float radius = 0;
    private float dx = 0;
    private float dy = 0;
    private int radiusColor = Color.BLACK;
    private float DY = lyricSize;

    
    private static void makePath(Path p) {
        p.moveTo(10, 0);
        p.cubicTo(100, -50, 200, 50, 300, 0);
    }

    public LyricView(Context context) {
        super(context);
        init(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LyricView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    
    private List<Sentence> list;
    
    /**
     * Needs mPaint, which init sets in every constructor. An exception is swallowed and leaves the
     * previous lyric and list in place; an item without a local lyric path clears both, so onDraw
     * shows the placeholder text.
     */
    public void initLyric(PlayListItem item){
        try{
            if(item.getLocalLyricUrl()!=null){
                mLyric=new Lyric(new File(item.getLocalLyricUrl()),item,iMusicApplication.getInstance().getDisplayWidth(),mPaint);
                list=mLyric.getList();
            }else{
                mLyric=null;
                list=null;
            }
        }catch(Exception e){}
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Without attributes the field defaults hold (size 15, step 20, gap 0); with
            // attributes, unset ones fall back to size 30, step 50, gap 10.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LyricView);
            lyricSize = ta.getDimension(R.styleable.LyricView_size, 30);
            stepLength = ta.getDimension(R.styleable.LyricView_stepLength, 50);
            gap = ta.getDimension(R.styleable.LyricView_gap, 10);
            normalTextColor = ta.getColor(R.styleable.LyricView_normalTextColor, Color.GRAY);
            highlightTextColor = ta.getColor(R.styleable.LyricView_highlightTextColor, Color.RED);
            background = ta.getColor(R.styleable.LyricView_backgroundColor, Color.parseColor("#A03D3D3D"));
            radius = ta.getFloat(R.styleable.LyricView_radius, 0);
            dx = ta.getFloat(R.styleable.LyricView_dx, 0);
            dy = ta.getFloat(R.styleable.LyricView_dy, 0);
            radiusColor = ta.getColor(R.styleable.LyricView_radiusColor, Color.parseColor("#FF000000"));
        }
        // Set after the attributes are read, because the field initialiser copied the default size
        // 15 before any attribute applied.
        DY=lyricSize;
        setFocusable(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(lyricSize);
        mPaint.setTypeface(Typeface.SERIF);
        mPath = new Path();
        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(true);
        mPathPaint.setColor(0xFFFFFFFF);
        mPathPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(background);
        Paint p = mPaint;
        float x = mX;
        if(list!=null&&list.size()!=0){
        	int len=0;
        	float lenHeight=0;
        	// Wrap values are read only for index above 0, so the first sentence adds no wrap
        	// offset.
        	if(index>0&&index<list.size()){
        		len=list.get(index).getWrapLen();
        		lenHeight=list.get(index).getNowWrapLen()*(DY+gap);
        	}
        	float plus;
        	// plus is how far the canvas is pushed up so the current line lands at middleY.
        	// Scrolling adds the played fraction of the sentence: DY 30, gap 10, index 3, no
        	// wraps, halfway through gives 3*40 + 0.5*40 = 140. Without scrolling lines jump a
        	// whole row per sentence; a zero duration falls back to index*stepLength.
        	if(isScroll){
        		if(currentDunringTime==0){
            		plus=index*stepLength;
            	}else{
            		plus=(index + len) * (DY+gap) +((float)currentTime-sentenctTime)/currentDunringTime*(DY+gap)+lenHeight;
            	}
        	}else{
        		if(currentDunringTime==0){
        			plus=index*stepLength;
        		}else{
        			plus=(index + len) * (DY+gap);
        		}
        	}
            float y=middleY-plus;
            canvas.translate(0, y);
            // Draws from the first sentence to five past the current one; positions past the list
            // end draw an empty string but still advance a row.
            for (int i =  0; i<=index+5; i++) {
                String text = "";
                if(i<list.size()){
                    text=list.get(i).getContent();
                }
                
                p.setTextAlign(Paint.Align.CENTER);
                if (i == index) {
                    mPaint.setColor(highlightTextColor);
                    mPaint.setAntiAlias(true);
                    mPaint.setShadowLayer(radius, dx, dy, radiusColor);
                } else {
                    mPaint.setColor(normalTextColor);
                    mPaint.setShadowLayer(0, 0, 0, 0);
                }
                // breakText counts the characters that fit in the view width; a longer sentence is
                // split once into two rows, each advancing DY+gap, pushing later lines down a row.
                int breakpoint = p.breakText(text, true, getWidth(), null);
                if(breakpoint>=text.length()){
                    canvas.drawText(text, x, 0, p);
                    canvas.translate(0, DY+gap);
                }else{
                    canvas.drawText(text.substring(0, breakpoint), x, 0, p);
                    canvas.translate(0, DY+gap);
                    canvas.drawText(text.substring(breakpoint,text.length()), x, 0, p);
                    canvas.translate(0, DY+gap);
                    if(i<index){
                    	wrapLen++;
                    }
                }
            }
        }else{
            mPaint.setColor(highlightTextColor);
            mPaint.setShadowLayer(radius, dx, dy, radiusColor);
            canvas.translate(0, middleY);
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("(暂无歌词)", x, 0, p);
        }
    }

    private int mY;
    private Path mPath;

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Text is centre-aligned, so x is the middle of the width.
        mX = w * 0.5f;
        mY = h;
        middleY=h*0.5f;
    }
    
    public int index = 0;
    
    /**
     * Acts only once a lyric exists. Duration and start time are refreshed only for an index above
     * 0 inside the list, so on the first sentence the earlier values stay and onDraw uses them.
     */
    public void updateIndex(long current){
    	if (mLyric!=null){
            currentTime=current;
            index=mLyric.getNowSentenceIndex(current);
            if(list!=null&&index>0&&index<list.size()){
                Sentence sen=list.get(index);
                currentDunringTime=sen.getDuring();
                sentenctTime=sen.getFromTime();
            }
        }
    }
    
    public float mTouchHistoryY;
    private float mTouchStartY;
    private float mTouchCurrY;
    private int oldWrapLen;//之前的断行
    private int wrapLen;//当前的断行
    private int oldIndex;//之前的index
    private boolean isScroll=true;
    
    /**
     * true makes onDraw slide lines smoothly within a sentence; false moves them a whole row per
     * sentence.
     */
    public void setIsScoll(boolean bl){
    	isScroll=bl;
    }
}
