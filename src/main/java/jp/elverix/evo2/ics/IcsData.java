/*
 * Holds the steering (st) and throttle (th) settings of a device as plain ints and converts them
 * to and from two byte frames. setIcsData unpacks a received steering frame and throttle frame
 * into the fields. Getters and setters let callers read or change single values. getIcsStData and
 * getIcsThData pack the fields into new frames that end in a checksum. The paired ...Index methods
 * map raw values to 1-based choice numbers: an index getter returns -1 when the raw value is not
 * in its list, and an index setter writes a default for an unknown index.
 */
package jp.elverix.evo2.ics;

import android.util.Log;

public class IcsData {

	/**
	 * The initial values of these fields equal what initMa writes; init differs from them in two
	 * throttle values.
	 */
	private int stPWL = 30;
	private int stPWH = 200;

	private int stSpeed = 255;

	private int stPnch = 10;
	private int stNutralBand = 3;
	private int stDump = 50;

	/**
	 * These four bytes form two 16-bit values, U = stParamUU*256 + stParamUL and L likewise, and
	 * travel as steering frame bytes 15 to 18.
	 */
	private int stParamUU = 225;
	private int stParamUL = 70;
	private int stParamLU = 225;
	private int stParamLL = 70;

	/**
	 * servoBit and servoConstBit are copied unchanged from and to steering frame bytes 7 and 8.
	 */
	private int servoBit = 0x06;

	private int servoConstBit = 6;

	private int stNutralOffset = 128;

	/**
	 * stJyro and thJyro are kept on a 0..100 scale, while the frame carries 128 - value*128/100 at
	 * byte 11.
	 */
	private int stJyro = 35;

	private int thNutralPos = 128;
	private int thFMaxPos = 200;
	private int thBMaxPos = 87;

	/**
	 * escMode is a bit field: getBackNG reads bit 0x02 and getMotorType reads bit 0x04. The
	 * default 4 has only 0x04 set.
	 */
	private int escMode = 4;
	/**
	 * thBackTim holds a raw entry from one of the back-time tables in getBaktimIndex, not a table
	 * position.
	 */
	private int thBackTim = 10;
	private int thNutralBrake = 20;
	private int escBatLimit = 10;
	private int thJyro = 30;
	private int thRevert1 = 30;
	private int thMotorConst = 20;
	private int thMotorCuve = 0;

	private int thPnch = 4;
	private int thMaxSpeed = 14;
	private int thBrakeConst = 10;
	private int thNutralBand = 4;

	/**
	 * evoVersion decides how throttle byte 8 is packed: 1 means it carries thMaxSpeed, and any
	 * other value means motor type and timing nibbles.
	 */
	private int evoVersion = 10;
	private int thMotorType = 0;
	private int thMotorTiming = 0;

	public void setEvoVersion(int iIn){
		evoVersion = iIn;
	}

	public int getEvoVersion(){
		return(evoVersion);
	}

	public void setMotoerType(int iIn){
		thMotorType = iIn;
	}

	public int getMotoerType(){
		return(thMotorType);
	}

	public void setMotorTiming(int iIn){
		thMotorTiming = iIn;
	}

	public int getMotorTiming(){
		return(thMotorTiming);
	}


	/**
	 * Differs from initMa only in thBackTim (80 instead of 10) and thPnch (2 instead of 4); every
	 * other value, including evoVersion 10, is the same.
	 */
	public void init(){
		//ST値をセット
		stPWL = 30;
		stPWH = 200;
		stSpeed = 255;
		stPnch = 10;
		stNutralBand = 3;
		stDump = 50;
		stParamUU = 225;
		stParamUL = 70;
		stParamLU = 225;
		stParamLL = 70;
		servoBit = 0x06;
		servoConstBit = 6;
		stNutralOffset = 128;
		stJyro = 35;

		//TH値をセット
		thNutralPos = 128;
		thFMaxPos = 200;
		thBMaxPos = 87;

		escMode = 4;
		thBackTim = 80;
		thNutralBrake = 20;
		escBatLimit = 10;
		thJyro = 30;
		thMotorConst = 20;
		thMotorCuve = 0;
		thPnch = 2;
		thMaxSpeed = 14;
		thBrakeConst = 10;
		thNutralBand = 4;

		evoVersion = 10;
		thMotorType = 0;
		thMotorTiming = 0;

	}


	/**
	 * Restores exactly the values of the field initializers.
	 */
	public void initMa(){
		//ST値をセット
		stPWL = 30;
		stPWH = 200;
		stSpeed = 255;
		stPnch = 10;
		stNutralBand = 3;
		stDump = 50;
		stParamUU = 225;
		stParamUL = 70;
		stParamLU = 225;
		stParamLL = 70;
		servoBit = 0x06;
		servoConstBit = 6;
		stNutralOffset = 128;
		stJyro = 35;

		//TH値をセット
		thNutralPos = 128;
		thFMaxPos = 200;
		thBMaxPos = 87;

		escMode = 4;
		thBackTim = 10;
		thNutralBrake = 20;
		escBatLimit = 10;
		thJyro = 30;
		thMotorConst = 20;
		thMotorCuve = 0;
		thPnch = 4;
		thMaxSpeed = 14;
		thBrakeConst = 10;
		thNutralBand = 4;

		evoVersion = 10;
		thMotorType = 0;
		thMotorTiming = 0;

	}


	/**
	 * Joins the high and low byte into one number; the defaults give 225*256 + 70 = 57670.
	 */
	public int getStParamU(){
		return(stParamUU * 256 + stParamUL);
	}

	public int getStParamL(){
		return(stParamLU * 256+ stParamLL);
	}

	/**
	 * Splits the value into high and low byte, so any input in 0..65535 round-trips through
	 * getStParamU; 57670 becomes 225 and 70.
	 */
	public void setStParamU(int iIn){
		stParamUU = iIn / 256;
		stParamUL = iIn % 256;
	}

	public void setStParamL(int iIn){
		stParamLU = iIn / 256;
		stParamLL = iIn % 256;
	}

	public void setServoConst(int iIn){
		servoConstBit = iIn;
	}

	public int getServoConst(){
		return(servoConstBit);
	}

	public void setThNutralPos(int iIn){
		thNutralPos = iIn;
	}

	public int getThNutralPos(){
		return(thNutralPos);
	}

	public void setThHiPos(int iIn){
		thFMaxPos = iIn;
	}

	public int getThHiPos(){
		return(thFMaxPos);
	}

	public void setThBackPos(int iIn){
		thBMaxPos = iIn;
	}

	public int getThBackPos(){
		return(thBMaxPos);
	}

	public void setStPnch(int iIn){
		stPnch = iIn;
	}

	public int getStPnch(){
		return(stPnch);
	}

	public void setStNutralBand(int iIn){
		stNutralBand = iIn;
	}

	public int getStNutralBand(){
		return(stNutralBand);
	}

	public void setStNutralOffset(int iIn){
		stNutralOffset = iIn;
	}

	public int getStNutralOffset(){
		return(stNutralOffset);
	}

	public void setThBrakeConst(int iIn){
		thBrakeConst = iIn;
	}

	public int getThBrakeConst(){
		return(thBrakeConst);
	}

	public int getNeutralBrake(){
		return(thNutralBrake);
	}

	public void setNeutralBrake(int iIn){
		thNutralBrake = iIn;
	}

	/**
	 * Only the five raw values 0, 10, 20, 40 and 60 have an index (1 to 5); any other brake value
	 * gives -1.
	 */
	public int getNeutralBrakeIndex(){

		int iRet = -1;

		if(thNutralBrake == 0){
			iRet = 1;
		}else if(thNutralBrake == 10){
			iRet = 2;
		}else if(thNutralBrake == 20){
			iRet = 3;
		}else if(thNutralBrake == 40){
			iRet = 4;
		}else if(thNutralBrake == 60){
			iRet = 5;
		}

		return(iRet);
	}

	public void setNeutralBrakeIndex(int iIn){
		switch(iIn){
		case 1:
			thNutralBrake = 0;
			break;
		case 2:
			thNutralBrake = 10;
			break;
		case 3:
			thNutralBrake = 20;
			break;
		case 4:
			thNutralBrake = 40;
			break;
		case 5:
			thNutralBrake = 60;
			break;
		default:
			thNutralBrake = 20;
			break;
		}
	}

	/**
	 * Any limit of 160 or more counts as choice 1. Everything lower counts as choice 2, including
	 * the default 10 and the 130 that choice 2 writes.
	 */
	public int getBatterySaveIndex(){

		if(escBatLimit >= 160){
			return(1);
		}else{
			return(2);
		}
	}

	/**
	 * An index other than 1 or 2 writes 10, which getBatterySaveIndex then reports as 2.
	 */
	public void setBatterySaveIndex(int iIn){

		switch(iIn){
		case 1:
			escBatLimit = 160;
			break;
		case 2:
			escBatLimit = 130;
			break;
		default:
			escBatLimit = 10;
			break;
		}
	}

	public int getMotorConst(){
		return(thMotorConst);
	}

	public void setMotorConst(int iIn){
		thMotorConst = iIn;
	}

	public int getMotorConstIndex(){

		int iRet = -1;

		if(thMotorConst == 10){
			iRet = 1;
		}else if(thMotorConst == 15){
			iRet = 2;
		}else if(thMotorConst == 20){
			iRet = 3;
		}else if(thMotorConst == 25){
			iRet = 4;
		}else if(thMotorConst == 30){
			iRet = 5;
		}

		return(iRet);
	}

	public void setMotorConstIndex(int iIn){
		switch(iIn){
		case 1:
			thMotorConst = 10;
			break;
		case 2:
			thMotorConst = 15;
			break;
		case 3:
			thMotorConst = 20;
			break;
		case 4:
			thMotorConst = 25;
			break;
		case 5:
			thMotorConst = 30;
			break;
		default:
			thMotorConst = 20;
			break;
		}
	}

	/**
	 * Works by ranges rather than exact values: 0 gives 2, 1..10 give 3, and anything above 10
	 * (such as the 245 that choice 1 writes) gives 1.
	 */
	public int getCurveControlIndex(){

		int iRet = -1;
		if(thMotorCuve == 0){
			iRet = 2;
		}else if(thMotorCuve <= 10){
			iRet = 3;
		}else{
			iRet = 1;
		}

		return(iRet);
	}

	public void setCurveControlIndex(int iIn){
		switch(iIn){
		case 1:
			thMotorCuve = 245;
			break;
		case 2:
			thMotorCuve = 0;
			break;
		case 3:
			thMotorCuve = 10;
			break;
		default:
			thMotorCuve = 245;
			break;
		}
	}


	public int getThPunch(){
		return(thPnch);
	}

	public void setThPunch(int iIn){
		thPnch = iIn;
	}

	public int getThPunchIndex(){
		int iRet = -1;
		if(thPnch == 0){
			iRet = 1;
		}else if(thPnch == 2){
			iRet = 2;
		}else if(thPnch == 4){
			iRet = 3;
		}else if(thPnch == 6){
			iRet = 4;
		}else if(thPnch == 8){
			iRet = 5;
		}else if(thPnch == 10){
			iRet = 6;
		}
		return(iRet);
	}

	public void setThPunchIndex(int iIn){
		switch(iIn){
		case 1:
			thPnch = 0;
			break;
		case 2:
			thPnch = 2;
			break;
		case 3:
			thPnch = 4;
			break;
		case 4:
			thPnch = 6;
			break;
		case 5:
			thPnch = 8;
			break;
		case 6:
			thPnch = 10;
			break;
		default:
			thPnch = 4;
			break;
		}
	}

	public int getThMaxRevolution(){
		return(thMaxSpeed);
	}

	public void setThMaxRevolution(int iIn){
		thMaxSpeed = iIn;
	}

	/**
	 * The index order does not follow the raw value. 19, 14 and 11 are choices 1 to 3, and 34, 29
	 * and 24 are choices 4 to 6, matching setThMaxRevolutionIndex.
	 */
	public int getThMaxRevolutionIndex(){
		int iRet = -1;

		if(thMaxSpeed == 11){
			iRet = 3;
		}else if(thMaxSpeed == 14){
			iRet = 2;
		}else if(thMaxSpeed == 19){
			iRet = 1;
		}else if(thMaxSpeed == 24){
			iRet = 6;
		}else if(thMaxSpeed == 29){
			iRet = 5;
		}else if(thMaxSpeed == 34){
			iRet = 4;
		}

		return(iRet);
	}

	public void setThMaxRevolutionIndex(int iIn){
		switch(iIn){

		case 1:
			thMaxSpeed = 19;
			break;
		case 2:
			thMaxSpeed = 14;
			break;
		case 3:
			thMaxSpeed = 11;
			break;
		case 4:
			thMaxSpeed = 34;
			break;
		case 5:
			thMaxSpeed = 29;
			break;
		case 6:
			thMaxSpeed = 24;
			break;
		default:
			thMaxSpeed = 14;
			break;
		}
	}

	public int getThNeutralRange(){
		return(thNutralBand);
	}

	public void setThNeutralRange(int iIn){
		thNutralBand = iIn;
	}

	public int getNeutralRangeIndex(){

		int iRet = -1;

		if(thNutralBand == 2){
			iRet = 1;
		}else if(thNutralBand == 4){
			iRet = 2;
		}else if(thNutralBand == 8){
			iRet = 3;
		}

		return(iRet);
	}

	public void setNeutralRangeIndex(int iIn){
		switch(iIn){
		case 1:
			thNutralBand = 2;
			break;
		case 2:
			thNutralBand = 4;
			break;
		case 3:
			thNutralBand = 8;
			break;
		default:
			thNutralBand = 4;
			break;
		}
	}


	public int getEscMode(){
		return(escMode);
	}

	public void setEscComflg(int iIn){
		escMode = iIn;
	}

	public boolean getBackNG(){
		boolean bRet = false;

		if((escMode & 0x02) != 0){
			bRet = true;
		}

		return(bRet);
	}

	/**
	 * Clearing with 0xfd also drops any bits above the low byte, keeping escMode within 0..255.
	 */
	public void setBackNG(boolean bIn){
		if(bIn){
			escMode = escMode | 0x02;
		}else{
			escMode = escMode & 0xfd;
		}
	}

	/**
	 * Bit 0x04 set means type 1 and clear means type 2.
	 */
	public int getMotorType(){

		int iRet = 1;

		if((escMode & 0x04) != 0){
			iRet = 1;
		}else{
			iRet = 2;
		}

		return(iRet);
	}

	/**
	 * Any index other than 2 sets the bit, that is type 1.
	 */
	public void setMotorType(int iIn){
		switch(iIn){
		case 1:
			escMode = escMode | 0x04;
			break;
		case 2:
			escMode = escMode & 0xfb;
			break;
		default:
			escMode = escMode | 0x04;
			break;
		}
	}

	public void setStPowerL(int iIn){
		stPWL = iIn;
	}

	public int getStPowerL(){
		return(stPWL);
	}

	public int getStPowerLIndex(){

		int iRet = -1;

		if(stPWL == 10){
			iRet = 1;
		}else if(stPWL == 20){
			iRet = 2;
		}else if(stPWL == 30){
			iRet = 3;
		}else if(stPWL == 40){
			iRet = 4;
		}else if(stPWL == 50){
			iRet = 5;
		}
		return(iRet);
	}

	public void setStPowerLIndex(int iIn){
		switch(iIn){
		case 1:
			stPWL = 10;
			break;
		case 2:
			stPWL = 20;
			break;
		case 3:
			stPWL = 30;
			break;
		case 4:
			stPWL = 40;
			break;
		case 5:
			stPWL = 50;
			break;
		default:
			stPWL = 30;
			break;
		}
	}

	public void setStPowerH(int iIn){
		stPWH = iIn;
	}

	public int getStPowerH(){
		return(stPWH);
	}

	public int getStPowerHIndex(){

		int iRet = -1;

		if(stPWH == 10){
			iRet = 1;
		}else if(stPWH == 50){
			iRet = 2;
		}else if(stPWH == 100){
			iRet = 3;
		}else if(stPWH == 200){
			iRet = 4;
		}else if(stPWH == 255){
			iRet = 5;
		}

		return(iRet);
	}

	public void setStPowerHIndex(int iIn){
		switch(iIn){
		case 1:
			stPWH = 10;
			break;
		case 2:
			stPWH = 50;
			break;
		case 3:
			stPWH = 100;
			break;
		case 4:
			stPWH = 200;
			break;
		case 5:
			stPWH = 255;
			break;
		default:
			stPWH = 200;
			break;
		}
	}

	public void setStSpeed(int iIn){
		stSpeed = iIn;
	}

	public int getStSpeed(){
		return(stSpeed);
	}

	public int getStSpeedIndex(){
		int iRet = -1;

		if(stSpeed == 10){
			iRet = 1;
		}else if(stSpeed == 20){
			iRet = 2;
		}else if(stSpeed == 30){
			iRet = 3;
		}else if(stSpeed == 40){
			iRet = 4;
		}else if(stSpeed == 255){
			iRet = 5;
		}

		return(iRet);
	}

	public void setStSpeedIndex(int iIn){

		switch(iIn){
		case 1:
			stSpeed = 10;
			break;
		case 2:
			stSpeed = 20;
			break;
		case 3:
			stSpeed = 30;
			break;
		case 4:
			stSpeed = 40;
			break;
		case 5:
			stSpeed = 255;
			break;
		default:
			stSpeed = 255;
			break;
		}
	}


	public void setDump(int iIn){
		stDump = iIn;
	}

	public int getDump(){
		return(stDump);
	}

	/**
	 * Both 240 and 255 map to choice 1, but setDumpIndex(1) always writes 255.
	 */
	public int getDumpIndex(){

		int iRet = -1;

		if(stDump == 40){
			iRet = 3;
		}else if(stDump == 50){
			iRet = 2;
		}else if(stDump == 240){
			iRet = 1;
		}else if(stDump == 255){
			iRet = 1;
		}

		return(iRet);
	}

	public void setDumpIndex(int iIn){

		switch(iIn){
		case 1:
			stDump = 255;
			break;
		case 2:
			stDump = 50;
			break;
		case 3:
			stDump= 40;
			break;
		default:
			stDump= 50;
			break;
		}
	}

	/**
	 * Finds the slot of the selected table that brackets thBackTim and returns its position 1..10,
	 * the same position setBaktimIndex takes. iKind 0..4 picks the table, and any other kind falls
	 * back to the iAll table.
	 */
	public int getBaktimIndex(int iKind){

		int i;

		int field[];

		int iAll[] =new int[] {
				0, 1, 18, 36, 54, 71, 89, 108, 143, 179, 250
		};

		int iLow[] =new int[] {
				0, 1, 6, 13, 19, 25, 31, 38, 51, 63, 88
		};

		int iHi[] =new int[] {
				0, 1, 20, 40, 60, 80, 100, 120, 160, 200, 255
		};

		int iRf[] = new int[] {
				0, 1, 50, 101, 152, 202, 253, 255, 255, 255, 255
		};

		int iRb[] = new int[] {
				0, 1, 17, 33, 49, 67, 83, 99, 133, 167, 233
		};

		int iRet = 1;

		if(iKind == 0){
			field = iAll;
		}else if(iKind == 1){
			field = iLow;
		}else if(iKind == 2){
			field = iHi;
		}else if(iKind == 3){
			field = iRf;
		}else if(iKind == 4){
			field = iRb;
		}else{
			field = iAll;
		}

		// Looks for the first i with field[i] < thBackTim <= field[i+1]. For example, thBackTim 80
		// with the iHi table stops at i=4 (60 < 80 <= 80) and returns 5. If no pair brackets the
		// value, such as 0 or a value above the table's last entry, the result stays 1. With iRf,
		// the repeated 255 entries make 255 return 7.
		for(i=0;i<10;i++){

			if(field[i] < thBackTim && field[i + 1] >= thBackTim){
				iRet = i + 1;
				break;
			}
		}

		return(iRet);
	}

	/**
	 * Tells which back-time table the current thBackTim value belongs to.
	 *
	 * @return 1 for the low table, 2 for the high table, 3 for RF only,
	 * 4 for RB only, 0 if the value is in none of them
	 */
	public int getRfMode(){
		// 255 also appears in the RF table but is classed here with the high table; 0 and 1, which
		// start every table, give 0.
		int iRet = 0;

		switch(thBackTim){
		case 6:
		case 13:
		case 19:
		case 25:
		case 31:
		case 38:
		case 51:
		case 63:
		case 88:
			iRet = 1;
			break;
		case 20:
		case 40:
		case 60:
		case 80:
		case 100:
		case 120:
		case 160:
		case 200:
		case 255:
			iRet = 2;
			break;
		case 50:
		case 101:
		case 152:
		case 202:
		case 253:
			//only RF
			iRet = 3;
			break;
		case 17:
		case 33:
		case 49:
		case 67:
		case 83:
		case 99:
		case 133:
		case 167:
		case 233:
			iRet = 4;
			//only RB
			break;
		default:
			//ERROR
			iRet = 0;
			break;
		}

		return(iRet);
	}

	/**
	 * iKind picks the table as in getBaktimIndex. iIn 1..10 stores that table entry, and any other
	 * iIn stores entry 4, for example 54 in the iAll table.
	 */
	public void setBaktimIndex(int iKind, int iIn){

		int field[];

		int iAll[] =new int[] {
				0, 1, 18, 36, 54, 71, 89, 108, 143, 179, 250
		};

		int iLow[] =new int[] {
				0, 1, 6, 13, 19, 25, 31, 38, 51, 63, 88
		};

		int iHi[] =new int[] {
				0, 1, 20, 40, 60, 80, 100, 120, 160, 200, 255
		};

		int iRf[] = new int[] {
				0, 1, 50, 101, 152, 202, 253, 255, 255, 255, 255
		};

		int iRb[] = new int[] {
				0, 1, 17, 33, 49, 67, 83, 99, 133, 167, 233
		};

		if(iKind == 0){
			field = iAll;
		}else if(iKind == 1){
			field = iLow;
		}else if(iKind == 2){
			field = iHi;
		}else if(iKind == 3){
			field = iRf;
		}else if(iKind == 4){
			field = iRb;
		}else{
			field = iAll;
		}

		if(iIn > 0 && iIn <= 10){
			thBackTim = field[iIn];
		}else{
			thBackTim = field[4];
		}

	}



	public int getJrSt(){
		return(stJyro);
	}

	public void setJrSt(int iIn){
		stJyro = iIn;
	}

	public int getJrTh(){
		return(thJyro);
	}

	public void setJrTh(int iIn){
		thJyro = iIn;
	}

	/**
	 * bSt must hold at least 20 bytes and bTh at least 16; byte 0 of each is never read. For bEvo
	 * only null matters: null selects version 1, and anything else selects version 10.
	 */
	public void setIcsData(byte[] bEvo, byte[] bSt, byte[] bTh) {

		if(bEvo == null){
			evoVersion = 1;
		}else{
			evoVersion = 10;
		}

		// Masking with 0xff turns each signed Java byte into its unsigned value 0..255.
		stPWL = 0xff & bSt[1];
		stPWH = 0xff & bSt[2];
		stSpeed = 0xff & bSt[3];
		stPnch = 0xff & bSt[4];
		stNutralBand = 0xff & bSt[5];
		stDump = 0xff & bSt[6];
		servoBit = 0xff & bSt[7];
		servoConstBit = 0xff & bSt[8];
		// Converts the raw gyro byte to the 0..100 scale. Raw 84 gives 100 - 8400/128 = 100 - 65 =
		// 35, which reverses getIcsStData's 128 - 35*128/100 = 84.
		stJyro = (byte)(0xff & (100 - (0xff & bSt[11]) * 100 / 128));

		stParamUU = 0xff & bSt[15];
		stParamUL = 0xff & bSt[16];
		stParamLU = 0xff & bSt[17];
		stParamLL = 0xff & bSt[18];
		stNutralOffset = 0xff & bSt[19];
		// Bit 0x80 is stripped because getIcsThData sets it only to move the checksum away from
		// 198 and 199.
		escMode = 0xff & (bTh[1] & 0x7F);
		thBackTim = 0xff & bTh[2];
		thNutralBrake = 0xff & bTh[3];
		escBatLimit = 0xff & bTh[4];
		thMotorConst = 0xff & bTh[5];
		thMotorCuve = 0xff & bTh[6];
		// bTh[7] is used signed here, so a raw byte above 127 is negative and is clamped to 0. The
		// frame carries punch*10 + 10, so raw 50 gives (50 - 10)/10 = 4.
		int iPnch = bTh[7] - 10;
		if(iPnch < 0){
			iPnch = 0;
		}
		thPnch = 0xff & (iPnch / 10);
		// The largest reachable quotient is (127 - 10)/10 = 11, which is replaced by 5.
		if(thPnch > 10){
			thPnch = 5;
		}
		thBrakeConst = 0xff & bTh[9];
		thNutralBand = 0xff & bTh[10];

		thJyro = (byte)(0xff & (100 - (0xff & bTh[11]) * 100 / 128));

		thNutralPos = 0xff & bTh[13];
		thFMaxPos = 0xff & bTh[14];
		thBMaxPos = 0xff & bTh[15];

		if(evoVersion == 1){
			//evo version 1
			thMaxSpeed = 0xff & bTh[8];

		}else{
			// In version 10 the low nibble is the type and the high nibble the timing, so raw 0x35
			// gives type 5 and timing 3. On this path thMaxSpeed keeps its previous value.
			int iMotorType = 0xff & bTh[8];
			thMotorType = iMotorType & 0x0f;
			thMotorTiming = (iMotorType >> 4) & 0x0f;
		}
	}


	/**
	 * Builds a 21-byte steering frame: byte 0 stays 0, bytes 1..19 carry the settings and byte 20
	 * holds the checksum. Bytes 9, 10, 12, 13 and 14 are not held in fields. They are copied from
	 * iniModify, which then needs at least 15 bytes, or are 0 when it is null.
	 */
	public byte[] getIcsStData(byte[] iniModify) {

		int stSum = 0;


		byte[] bRet = new byte[21];

		bRet[1] = (byte)(0xff & stPWL);
		bRet[2] = (byte)(0xff & stPWH);
		bRet[3] = (byte)(0xff & stSpeed);
		bRet[4] = (byte)(0xff & stPnch);
		bRet[5] = (byte)(0xff & stNutralBand);
		bRet[6] = (byte)(0xff & stDump);
		bRet[7] = (byte)(0xff & servoBit);
		bRet[8] = (byte)(0xff & servoConstBit);

		bRet[11] =(byte)(0xff & (128 - stJyro * 128 / 100 ));

		bRet[15] = (byte)(0xff & stParamUU);
		bRet[16] = (byte)(0xff & stParamUL);
		bRet[17] = (byte)(0xff & stParamLU);
		bRet[18] = (byte)(0xff & stParamLL);
		bRet[19] = (byte)(0xff & stNutralOffset);

		if(iniModify != null){
			bRet[9] = iniModify[9];
			bRet[10] = iniModify[10];
			bRet[12] = iniModify[12];
			bRet[13] = iniModify[13];
			bRet[14] = iniModify[14];
		}else{
			bRet[9] = 0;
			bRet[10] = 0;
			bRet[12] = 0;
			bRet[13] = 0;
			bRet[14] = 0;
		}

		// Summing signed bytes gives the same low 8 bits as summing their unsigned values, so the
		// mask below still yields the byte-wise sum.
		for(int i=1;i<20;i++){
			stSum = stSum + bRet[i];
		}

		// The checksum is the ones' complement of the low byte of the sum; a sum whose low byte is
		// 0x30 gives 0xCF.
		int iSum = 0xff & ~(0xff & stSum);

		bRet[20] = (byte)iSum;

		return(bRet);
	}

	/**
	 * Builds an 18-byte throttle frame: bytes 0 and 17 stay 0, bytes 1..15 carry the settings and
	 * byte 16 holds the checksum. When iniModify is given, bytes 4 and 12 are copied from it, so
	 * it needs at least 13 bytes. Otherwise byte 4 is escBatLimit and byte 12 is 0xff.
	 */
	public byte[] getIcsThData(byte[] iniModify) {

		int i;
		int thSum = 0;

		byte[] bRet = new byte[18];

		bRet[1] = (byte)(0xff & escMode);
		bRet[2] = (byte)(0xff & thBackTim);
		bRet[3] = (byte)(0xff & thNutralBrake);
		bRet[4] = (byte)(0xff & escBatLimit);
		bRet[5] = (byte)(0xff & thMotorConst);
		bRet[6] = (byte)(0xff & thMotorCuve);
		// This is the inverse of the decoding in setIcsData; the default thPnch 4 goes out as 50.
		bRet[7] = (byte)(0xff & (thPnch * 10 + 10));
		bRet[9] = (byte)(0xff & thBrakeConst);
		bRet[10] = (byte)(0xff & thNutralBand);

		bRet[11] =(byte)(0xff & (128 - thJyro * 128 / 100 ));

		bRet[13] = (byte)(0xff & thNutralPos);
		bRet[14] = (byte)(0xff & thFMaxPos);
		bRet[15] = (byte)(0xff & thBMaxPos);

		if(evoVersion == 1){
			//evo version 1
			bRet[8] = (byte)(0xff & thMaxSpeed);

		}else{
			bRet[8] = (byte)(0xff & thMaxSpeed);
			// For versions other than 1 this value replaces the one written just above: timing
			// goes in the high nibble and type in the low nibble.
			bRet[8] = (byte)(((thMotorTiming << 4) & 0xf0) + (thMotorType & 0x0f));
		}

		if(iniModify != null){
			bRet[4] = iniModify[4];
			bRet[12] = iniModify[12];
		}else{
			bRet[4] = (byte)(0xff & escBatLimit);
			bRet[12] = (byte)0xff;
		}

		// Uses the same checksum rule as the steering frame, over bytes 1..15.
		for(i=1;i<16;i++){
			thSum = thSum + bRet[i];
		}

		int iSum = 0xff & ~(0xff & thSum);
		Log.i("DroidICS", "sum:" + iSum);


		// these checksums get the top bit of byte 1 set and are computed again
		if(iSum == 198 || iSum == 199){

			// When bit 0x80 of byte 1 was clear, setting it raises the sum by 128, so the checksum
			// moves by 128: 198 becomes 70 and 199 becomes 71. If the bit was already set, the
			// checksum stays the same. escMode itself is left unchanged.
			bRet[1] = (byte)(bRet[1] | 0x80);
			thSum = 0;

			for(i=1;i<16;i++){
				thSum = thSum + bRet[i];
			}

			iSum = 0xff & ~(0xff & thSum);
			Log.i("DroidICS", "sum2:" + iSum);
		}

		bRet[16] = (byte)iSum;

		return(bRet);
	}


}
