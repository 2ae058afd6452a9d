/*
 * Turns accelerometer motion, or taps given to drum, into beat points and reports them through
 * LiveClient as ReportRockReq messages. processSetting must run first: it sizes beatPoints and
 * sets beatPointLimit, and a limit of 0 makes onSensorChanged and drum do nothing, which is also
 * how stopRock turns them off. In each window of about one second, onSensorChanged filters and
 * buffers samples, then finds the turning points on each axis. It picks the axis that swings the
 * most and merges its points into beatPoints. After collectPeriod windows it tries sendBeats. The
 * delegate's jumpUp and disappear fire when motion or drumming starts and stops.
 */
package com.fenberen.live;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fenberen.live.message.ReportRockReq;
import com.fenberen.live.model.RockPoint;

public class RockMgr implements SensorEventListener {
	private SensorManager sensorMgr;
	private LiveClient liveClient;
	/**
	 * Scale applied to filtered acceleration before it is stored as a short.
	 */
	private byte multiple=5;
	private static final int MAX_ROCK_VALUE=5000;
	private AccePoint[]accePoints;
	private byte accePointLimit;
	private byte beginAcceTimeCheck=30;
	private byte currAccePoint;
	private float gravityX,gravityY,gravityZ;
	private final float alpha=0.8f;
	private long beginAcceTime;
	private RockPoint[]beatPoints;
	/**
	 * Each candidate array holds at most 12 turning points per axis per window.
	 */
	private byte beatPointCount,beatPointLimit,candidateLimit=12;
	private byte candidateXCount,candidateYCount,candidateZCount;
	private RockPoint[]candidateX,candidateY,candidateZ;
	/**
	 * Windows left before the delegate is told motion stopped. It is reset to collectPeriod on
	 * each strong window.
	 */
	private byte rockStat;
	/**
	 * Windows gathered since the last successful send.
	 */
	private byte round;
	private byte collectPeriod;
	private long startTime;
	private int periodMilli;
	private IRockDelegate rockDelegate;
	/**
	 * The last value and direction of each axis carry over between windows, so a turning point on
	 * a window boundary is still found.
	 */
	private short mX,mY,mZ; 
	private byte mDirX,mDirY,mDirZ;
	/**
	 * Minimum peak-to-valley range on an axis for a window to count as motion. Half of it is the
	 * margin each kept point needs.
	 */
	private short amplSill=130;
	private boolean working;
	private boolean isDruming;
	private long lastSendDrumTime;
	long lastSendBeatTime;
	private byte drumValue;
	
	public RockMgr(LiveClient liveClient) {
		super();
		this.liveClient = liveClient;
		this.startTime=liveClient.getOpenTime();
		this.drumValue=26;
	}

	/**
	 * One filtered sample. relatedTime is in ms since the client's open time.
	 */
	private class AccePoint{
		short x,y,z;
		int relatedTime;
	}
	
	/**
	 * Example: collectPeriod 5 gives periodMilli 5000 and room for 60 beat points.
	 */
	public void processSetting(byte collectPeriod) {
		this.collectPeriod=collectPeriod;
		this.periodMilli=collectPeriod*1000;
		this.beatPointLimit=(byte)(this.candidateLimit*collectPeriod);
		this.beatPoints=new RockPoint[this.beatPointLimit];
		for (int i = 0; i < this.beatPointLimit; i++) {
			this.beatPoints[i]=new RockPoint();
		}
	}

	/**
	 * Allocates a 100-sample window and three 12-slot candidate arrays, resets the round and
	 * gravity estimate, and sends an empty ReportRockReq before listening. If the sensor cannot be
	 * obtained or registered, the delegate gets a message and only drum input works.
	 */
	public synchronized void startRock(IRockDelegate rockDelegate) {
		this.accePointLimit=100;
		this.round=0;
		this.currAccePoint=0;
		this.accePoints=new AccePoint[this.accePointLimit];
		for(int i=0;i<this.accePointLimit;i++){
			this.accePoints[i]=new AccePoint();
		}
		this.candidateX=new RockPoint[this.candidateLimit];
		for (int i = 0; i < this.candidateLimit; i++) {
			this.candidateX[i]=new RockPoint();
		}
		this.candidateY=new RockPoint[this.candidateLimit];
		for (int i = 0; i < this.candidateLimit; i++) {
			this.candidateY[i]=new RockPoint();
		}
		this.candidateZ=new RockPoint[this.candidateLimit];
		for (int i = 0; i < this.candidateLimit; i++) {
			this.candidateZ[i]=new RockPoint();
		}
		this.rockDelegate=rockDelegate;
		
		ReportRockReq req=new ReportRockReq();
		this.liveClient.sendNeedResRequest(req);
		this.gravityX=this.gravityY=this.gravityZ=0f;
		
		try {
			this.sensorMgr =(SensorManager)rockDelegate.getActivity().getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor=this.sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			this.beginAcceTime=System.currentTimeMillis();
			this.sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		} catch (Exception e) {
			rockDelegate.gotException("摇动的感应器启动失败，您只能打鼓了。");
		}

	}

	
	public synchronized void stopRock() {
		this.sensorMgr.unregisterListener(this);
		this.sensorMgr=null;
		// A limit of 0 turns onSensorChanged and drum into no-ops until processSetting runs again.
		beatPointLimit=0;
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Merges one axis's candidates into beatPoints so peaks (type 1) and valleys (type 2)
	 * alternate. A peak must exceed the window minimum by more than amplSill/2, and a valley must
	 * sit that far below the maximum. A candidate of the same type as the last kept point replaces
	 * it only if it is more extreme. Example: the last point is a peak of 200 and min is -10; a
	 * peak of 250 is 260 above min, so it overwrites the 200.
	 */
	private void processCandidates(RockPoint[]candidates,int candidateCount,short max,short min) {
		if (this.beatPointCount>=this.beatPointLimit) {
			return;
		}
		byte theType=0;
		short theV=0;
			short sill=(short)(amplSill/2);
			int oldBeatCount=this.beatPointCount;
			if (oldBeatCount>0) {
				theType=this.beatPoints[oldBeatCount-1].getType();
				theV=this.beatPoints[oldBeatCount-1].getValue();
			}
			for (int i = 0; i < candidateCount; i++) {
				byte type=candidates[i].getType();
				short v=candidates[i].getValue();boolean got=false;
				if ((type==1&&v-min>sill)||(type==2&&max-v>sill)) {
					if (theType==type) {
						if ((theType==1&&theV<v)||(theType==2&&theV>v)) {
							oldBeatCount--;
							got=true;
						}
					} else {
						got=true;
					}
					if (got) {
						RockPoint rp=this.beatPoints[oldBeatCount];
						rp.setType(type);
						rp.setValue(v);
						rp.setTimeFromStart(candidates[i].getTimeFromStart());
						theType=type;theV=v;
						oldBeatCount++;
						if (oldBeatCount>=this.beatPointLimit) {
							break;
						}
					}
				}
			}
			this.beatPointCount=(byte)oldBeatCount;
	}
	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		// The working flag drops events that arrive while one is still being processed, and
		// drumming suppresses motion input.
		if (this.beatPointLimit==0||this.working||this.isDruming) {
			return;
		}
		this.working=true;
		
		int tmpVal;
		boolean toCheckRound=false;
		
		if (this.currAccePoint<this.accePointLimit) {
			// Low-pass filter for gravity: g = 0.8g + 0.2·sample. Subtracting g leaves the linear
			// part. Example: a first sample of 9.8 from g=0 gives g=1.96, linear 7.84, stored as
			// 39.
			this.gravityX=alpha*this.gravityX+(1-alpha)*event.values[0];
			this.gravityY=alpha*this.gravityY+(1-alpha)*event.values[1];
			this.gravityZ=alpha*this.gravityZ+(1-alpha)*event.values[2];
			float linearAccX=event.values[0]-this.gravityX;
			float linearAccY=event.values[1]-this.gravityY;
			float linearAccZ=event.values[2]-this.gravityZ;
			tmpVal=(int)(multiple*linearAccX);
			if(tmpVal>MAX_ROCK_VALUE){
				tmpVal=MAX_ROCK_VALUE;
			}else if(tmpVal+MAX_ROCK_VALUE<0){
				tmpVal=-MAX_ROCK_VALUE;
			}
			this.accePoints[this.currAccePoint].x=(short)tmpVal;
			tmpVal=(int)(multiple*linearAccY);
			if(tmpVal>MAX_ROCK_VALUE){
				tmpVal=MAX_ROCK_VALUE;
			}else if(tmpVal+MAX_ROCK_VALUE<0){
				tmpVal=-MAX_ROCK_VALUE;
			}
			this.accePoints[this.currAccePoint].y=(short)tmpVal;
			tmpVal=(int)(multiple*linearAccZ);
			if(tmpVal>MAX_ROCK_VALUE){
				tmpVal=MAX_ROCK_VALUE;
			}else if(tmpVal+MAX_ROCK_VALUE<0){
				tmpVal=-MAX_ROCK_VALUE;
			}
			this.accePoints[this.currAccePoint].z=(short)tmpVal;
			this.accePoints[this.currAccePoint].relatedTime=(int)(System.currentTimeMillis()-this.startTime);
			// A window can close only after more than 30 samples, or once the buffer is full.
			// Samples that arrive while it is full are dropped.
			if((++this.currAccePoint)>beginAcceTimeCheck){
				toCheckRound=true;
			}
		} else {
			toCheckRound=true;
		}
		
		long tmpTime = System.currentTimeMillis();
		// Also needs at least 1000 ms since the window began.
		if(toCheckRound&&(tmpTime-this.beginAcceTime)>=1000){//1秒
			//处理波峰波谷
			short minX=this.accePoints[0].x,maxX=minX;
			short minY=this.accePoints[0].y,maxY=minY;
			short minZ=this.accePoints[0].z,maxZ=minZ;
			short theX,theY,theZ;
			byte theDirX,theDirY,theDirZ;
			// A direction of 0 means no earlier window, so the scan starts from the first sample.
			// Otherwise it resumes from the carried-over state.
			if (this.mDirX==0) {
				theX=minX;theY=minY;theZ=minZ;
				theDirX=theDirY=theDirZ=0;
			} else {
				theX=this.mX;
				theY=this.mY;
				theZ=this.mZ;
				theDirX=this.mDirX;
				theDirY=this.mDirY;
				theDirZ=this.mDirZ;
			}
			short ax,ay,az;
			for(int i=0;i<this.currAccePoint;i++){
				ax=this.accePoints[i].x;ay=this.accePoints[i].y;az=this.accePoints[i].z;
				// A rise after a non-rise makes the previous value a valley (type 2), and a fall
				// makes it a peak (type 1). min and max start at the first sample and are
				// otherwise updated only at turning points.
				if(ax>theX){
					if(theDirX!=1){
						theDirX=1;
						if(minX>theX){
							minX=theX;
						}
					if(this.candidateXCount<this.candidateLimit){	
						this.candidateX[this.candidateXCount].setValue(theX);
						this.candidateX[this.candidateXCount].setTimeFromStart(this.accePoints[i].relatedTime);
						this.candidateX[this.candidateXCount].setType((byte)2);
						this.candidateXCount++;
					}
					}
					theX=ax;
				}else if(ax<theX){
					if(theDirX!=2){
						theDirX=2;
						if(maxX<theX){
							maxX=theX;
						}
						if(this.candidateXCount<this.candidateLimit){
							this.candidateX[this.candidateXCount].setValue(theX);
							this.candidateX[this.candidateXCount].setTimeFromStart(this.accePoints[i].relatedTime);
							this.candidateX[this.candidateXCount].setType((byte)1);
							this.candidateXCount++;
						}
					}
					theX=ax;
				}
				if(ay>theY){
					if(theDirY!=1){
						theDirY=1;
						if(minY>theY){
							minY=theY;
						}
					if(this.candidateYCount<this.candidateLimit){	
						this.candidateY[this.candidateYCount].setValue(theY);
						this.candidateY[this.candidateYCount].setTimeFromStart(this.accePoints[i].relatedTime);
						this.candidateY[this.candidateYCount].setType((byte)2);	
						this.candidateYCount++;
						}	
					}
					theY=ay;
				}else if(ay<theY){
					if(theDirY!=2){
						theDirY=2;
						if(maxY<theY){
							maxY=theY;
						}
					if(this.candidateYCount<this.candidateLimit){	
						this.candidateY[this.candidateYCount].setValue(theY);
						this.candidateY[this.candidateYCount].setTimeFromStart(this.accePoints[i].relatedTime);
						this.candidateY[this.candidateYCount].setType((byte)1);	
						this.candidateYCount++;
						}	
					}
					theY=ay;
				}
				if(az>theZ){
					if(theDirZ!=1){
						theDirZ=1;
						if(minZ>theZ){
							minZ=theZ;
						}
					if(this.candidateZCount<this.candidateLimit){
						this.candidateZ[this.candidateZCount].setValue(theZ);
						this.candidateZ[this.candidateZCount].setTimeFromStart(this.accePoints[i].relatedTime);
						this.candidateZ[this.candidateZCount].setType((byte)2);
						this.candidateZCount++;
					}	
					}
					theZ=az;
				}else if(az<theZ){
					if(theDirZ!=2){
						theDirZ=2;
						if(maxZ<theZ){
							maxZ=theZ;
						}
						if(this.candidateZCount<this.candidateLimit){
							this.candidateZ[this.candidateZCount].setValue(theZ);
							this.candidateZ[this.candidateZCount].setTimeFromStart(this.accePoints[i].relatedTime);
							this.candidateZ[this.candidateZCount].setType((byte)1);
							this.candidateZCount++;
						}
					}
					theZ=az;
				}
			}
			this.mX=theX;this.mY=theY;this.mZ=theZ;
			this.mDirX=theDirX;this.mDirY=theDirY;this.mDirZ=theDirZ;
			int amplX=maxX-minX;
			int amplY=maxY-minY;
			int amplZ=maxZ-minZ;
			// The dominant axis is X only if it beats both Y and Z strictly. Ties fall through to
			// Y or Z.
			if(amplX>amplSill||amplY>amplSill||amplZ>amplSill){
				if((amplX>amplY)&&(amplX>amplZ)){
					processCandidates(this.candidateX, this.candidateXCount, maxX, minX);
				}else if(amplY>amplZ){
					processCandidates(this.candidateY, this.candidateYCount, maxY, minY);
				}else{
					processCandidates(this.candidateZ, this.candidateZCount, maxZ, minZ);
				}
				if(this.rockStat<=0){
					this.rockDelegate.jumpUp();
				}
				this.rockStat=collectPeriod;
			}else{
				// Example: with collectPeriod 5, five quiet windows in a row after motion trigger
				// disappear.
				if(this.rockStat>0){
					if((--this.rockStat)<=0){
						this.rockDelegate.disappear();
					}
				}
			}
			this.currAccePoint=0;
			this.candidateXCount=this.candidateYCount=this.candidateZCount=0;
			this.beginAcceTime=tmpTime;
			// After collectPeriod windows a report is tried. If it is throttled, round stays put
			// so the next window retries. When fewer than 12 free slots remain, the last 12 points
			// are dropped (all of them when fewer are kept).
			if((++this.round)>=this.collectPeriod){
				//发送
				int re = this.sendBeats();
				if (re!=0) {
					this.round--;
					if ((this.beatPointCount+this.candidateLimit)>=this.beatPointLimit) {
						this.beatPointCount=(byte)Math.max(0,this.beatPointCount-this.candidateLimit);
					}
				} else {
					this.round=0;
				}
			}
		}

		this.working=false;
	}

	/**
	 * Returns -1 without sending if under 5800 ms have passed since the last send. Otherwise it
	 * sends the kept points, clears them and returns 0.
	 */
	private int sendBeats() {
		long tmpTime = System.currentTimeMillis();
		if ((tmpTime-this.lastSendBeatTime)<5800) {
			return -1;
		}
		ReportRockReq req=new ReportRockReq();
		req.setPoints(this.beatPoints, this.beatPointCount);
		this.liveClient.sendNeedResRequest(req);
		this.beatPointCount=0;
		this.lastSendBeatTime=tmpTime;
		return 0;
	}
	
	/**
	 * Clears pending points and resets the drum period, so the next tap starts fresh and sensor
	 * input resumes.
	 */
	public synchronized void drumOff(){
		this.isDruming=false;
		this.beatPointCount=0;
		this.lastSendDrumTime=0;
		this.rockDelegate.disappear();
	}
	
	public synchronized void drum(boolean isLeft, long now) {
		if (this.beatPointLimit==0) {
			return;
		}
		// The first tap starts a period and clears leftover motion points. A tap after periodMilli
		// tries a send, whose throttle result is ignored here.
		if (0==this.lastSendDrumTime) {
			this.lastSendDrumTime=now;
		this.beatPointCount=0;
		} else if ((now-this.lastSendDrumTime)>=this.periodMilli) {
			//send
			this.sendBeats();
			this.lastSendDrumTime=now;
		}
		// When the buffer is full, the count drops by 2 and this tap is not recorded.
		if (this.beatPointCount>=this.beatPointLimit) {
			if (0!=this.lastSendDrumTime) {
				this.beatPointCount-=2;
				return;
			}
			this.beatPointCount=0;
		}
		if (!this.isDruming) {
			this.isDruming=true;
			this.rockDelegate.jumpUp();
		}
		RockPoint rp = this.beatPoints[this.beatPointCount++];
		// Left taps become valleys of -26 and right taps peaks of +26, all with time 0.
		rp.setType(isLeft?(byte)2:(byte)1);
		rp.setValue((short)(isLeft?-this.drumValue:this.drumValue));
		rp.setTimeFromStart(0);
	}


}
