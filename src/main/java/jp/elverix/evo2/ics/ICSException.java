/*
 * Exception for serial link failures, built either from a message or from a status code. The
 * status constructor turns the code into text through getMsg. Codes 1 and 2 get fixed messages,
 * and any other code reads as its number in brackets. The message constructor leaves status at 0.
 */
package jp.elverix.evo2.ics;

public class ICSException extends Exception {

	private int status;
	private static final long serialVersionUID = -7928487957398974381L;
	public static final int STATUS_TIMEOUT  = 1;
    public static final int STATUS_CHECKSUM = 2;

    public ICSException(String msg)
    {
        super(msg);
    }
    
    public ICSException(int status)
    {
        super(getMsg(status));
        this.status = status;
    }

    public static String getMsg(int status) {
    	String msg;
        switch(status){
            case STATUS_TIMEOUT:
            	msg = "ICSException timeout.";
            	break;
            case STATUS_CHECKSUM:
            	msg = "ICSException checksum.";
            	break;
            default: 
            	msg = "ICSException[" + Integer.toString(status) + "]";
            	break;
        }
    	return msg;
	}

    public int getStatus() {
        return this.status;
    }
}
