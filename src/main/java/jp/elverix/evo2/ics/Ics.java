/*
 * Talks to a device over the serial link held by SerialCtrl in two patterns, all through static
 * methods with no shared state beyond that link. A read sends one command byte and collects a
 * fixed-length reply, with or without the command byte echoed at the front, and readData also
 * checks the reply's checksum. A write sends a fixed-length frame with its command byte in front
 * and succeeds when the last byte received back is 6. The public read and write entry points wrap
 * these in two attempts with a pause between them, except readVerData, which tries once.
 */
package jp.elverix.evo2.ics;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * ICS関連通信クラス
 */
public class Ics {

    /** ログタグ */
    private static final String LOGTAG = "ICS";
    /** コンテキスト */
    private Context context = null;

    /** コンストラクタ */
    public Ics(Context context){
        this.context = context;
    }

    /**
     * ICSバージョン取得
     * @param serialCtrl
     * @return バージョン
     * @throws Exception
     */
    public static byte[] readVerData(SerialCtrl serialCtrl)throws Exception {
        try {
            // Uses the unchecksummed read with a 12-byte frame: an echoed header, then bytes 1..11
            // of data.
            return readCheck(serialCtrl, (byte) 0xc7, 11);
        } catch (ICSException e) {
        } catch (IOException e) {
        }
        // Reached only when the read failed with ICSException or IOException, so callers must
        // treat null as no version; other exception types still propagate.
        return null;
    }

    /**
     * ICS ST機種データ読み込み
     * @param serialCtrl
     * @return ST機種データ
     * @throws Exception
     */
    public static byte[] readStData(SerialCtrl serialCtrl) throws Exception {
        ICSException ex1 = null;
        IOException ex2 = null;
        // Two attempts; exceptions from each are kept so the failure can be rethrown after the
        // second one.
        for(int t=0;t<2;t++){
            try {
                return readData(serialCtrl, (byte) 0xc5, 20);
            } catch (ICSException e) {
                ex1 = e;
            } catch (IOException e) {
                ex2 = e;
            }
            // Pauses 100 ms after every failed attempt, including the last, before giving up.
            wait(100);
        }
        // An ICSException from either attempt wins over an IOException; for example, ICS error
        // then IO error rethrows the ICS one.
        if(ex1 != null){
            throw ex1;
        }else if(ex2 != null){
            throw ex2;
        }
        return null;
    }

    /**
     * ICS TH機種データ読み込み
     * @param serialCtrl
     * @return TH機種データ
     * @throws Exception
     */
    public static byte[] readThData(SerialCtrl serialCtrl) throws Exception {
        ICSException ex1 = null;
        IOException ex2 = null;
        // Same retry scheme as readStData, but for a 17-byte frame (header, bytes 1..15, checksum
        // at 16) and only a 10 ms pause.
        for(int t=0;t<2;t++){
            try {
                return readData(serialCtrl, (byte) 0xc6, 16);
            } catch (ICSException e) {
                ex1 = e;
            } catch (IOException e) {
                ex2 = e;
            }
            wait(10);
        }
        if(ex1 != null){
            throw ex1;
        }else if(ex2 != null){
            throw ex2;
        }
        return null;
    }

    /**
     * ICSデータ読み込み
     * @param serialCtrl
     * @return データ
     * @throws Exception
     */
    public static byte[] readData(SerialCtrl serialCtrl,byte header,int size) throws Exception {
        // A reply is laid out as header at 0, data at 1..size-1 and checksum at index size, so a
        // full reply is size+1 bytes; the returned array is 1024 long, and callers must index it
        // by that layout, not by its length.
        try {
            Log.i(LOGTAG, "read　A");
            byte[] readBuf = new byte[1024];
            // 受信バッファの読み捨て
            serialCtrl.read(readBuf);

            // 送信コマンド生成
            byte[] readStructDataBufOne = new byte[1];
            readStructDataBufOne[0] = header;
            // コマンド送信
            serialCtrl.write(readStructDataBufOne);

            // データ取得
            byte[] readBuff = new byte[1024];
            StringBuffer sb = new StringBuffer();
            int count = 0;
            // Polls up to ten times, 100 ms apart, appending each chunk at offset count.
            for (int i = 0; i < 10; i++) {
                int readSize = serialCtrl.read(readBuf);
                for (int j = 0; j < readSize; j++) {
                    // Logs each byte as hex followed by its decimal value in parentheses.
                    sb.append(Integer.toHexString(readBuf[j] & 0xff)).append('(').append(readBuf[j] & 0xff).append(')').append(' ');
                    readBuff[count + j] = readBuf[j];
                }
                count += readSize;
                if (count > 0) {
                    // With the header echoed, size+1 bytes are needed (21 for size 20); without
                    // it, the device is taken to have dropped the header, so size bytes suffice.
                    if (readBuff[0] == header) {
                        if (count > size) {
                            break;
                        }
                    } else {
                        if (count > size - 1) {
                            break;
                        }
                    }
                }
                wait(100);
            }
            Log.i(LOGTAG, "DATA:" + sb.toString());

            if (count == 0) {
                Log.i(LOGTAG, "TIME OUT Size[" + count + "]");
                throw new ICSException("ICS接続エラー Size[0]");
            }

            // After polling ends, the same thresholds decide between accepting the data and a
            // too-short error.
            if (readBuff[0] == header) {
                if (count <= size) {
                    Log.i(LOGTAG, "TIME OUT Size[" + count + "]");
                    throw new ICSException("ICS接続エラー Size[" + count + "]");
                }
            } else {
                if (count > size - 1) {
                    //先頭ヘッダ抜け時
                    //＋１ずらして配列生成
                    for (int h = size - 1; h >= 0; h--) {
                        // Copies from the top index down so that each byte is moved before it is
                        // overwritten; afterwards data sits at 1..size, but index 0 keeps its old
                        // value, not the header.
                        readBuff[h + 1] = readBuff[h];
                    }
                } else {
                    Log.i(LOGTAG, "TIME OUT Size[" + count + "]");
                    throw new ICSException("ICS接続エラー Size[" + count + "]");
                }
            }

            // チェックサム確認
            int checkSum = 0;
            // Sums the data bytes 1..size-1 as unsigned values and excludes the header.
            for (int i = 1; i < size; i++) {
                checkSum += readBuff[i] & 0xff;
            }
            // Keeps the low 8 bits of the inverted sum; for example, a sum of 0x234 gives ~0x234 &
            // 0xff = 0xCB, which must equal the byte at index size.
            checkSum = ~checkSum & 0xff;
            if (checkSum != (readBuff[size] & 0xff)) {
                Log.d(LOGTAG, "checksum2[" + Integer.toHexString(checkSum) + "]");
                Log.d(LOGTAG, "readBuff2[" + Integer.toHexString(readBuff[size] & 0xff) + "]");
                throw new ICSException("ICS チェックサムエラー");
            }

            return readBuff;

        } catch (Exception e) {
            // Every failure is logged and rethrown unchanged, so the retry wrappers still see the
            // original ICSException or IOException type.
            Log.e(LOGTAG, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * ICSデータ読み込み
     * @param serialCtrl
     * @return データ
     * @throws Exception
     */
    public static byte[] readCheck(SerialCtrl serialCtrl,byte header,int size) throws Exception {
        // Same receive and header-alignment logic as readData, but no checksum is checked, so the
        // byte at index size is returned unverified.
        try {
            Log.i(LOGTAG, "read　Check");
            byte[] readBuf = new byte[1024];
            // 受信バッファの読み捨て
            serialCtrl.read(readBuf);

            // 送信コマンド生成
            byte[] readStructDataBufOne = new byte[1];
            readStructDataBufOne[0] = header;
            // コマンド送信
            serialCtrl.write(readStructDataBufOne);

            // データ取得
            byte[] readBuff = new byte[1024];
            StringBuffer sb = new StringBuffer();
            int count = 0;
            for (int i = 0; i < 10; i++) {
                int readSize = serialCtrl.read(readBuf);
                for (int j = 0; j < readSize; j++) {
                    sb.append(Integer.toHexString(readBuf[j] & 0xff)).append('(').append(readBuf[j] & 0xff).append(')').append(' ');
                    readBuff[count + j] = readBuf[j];
                }
                count += readSize;
                if (count > 0) {
                    if (readBuff[0] == header) {
                        if (count > size) {
                            break;
                        }
                    } else {
                        if (count > size - 1) {
                            break;
                        }
                    }
                }
                wait(100);
            }
            Log.i(LOGTAG, "DATA:" + sb.toString());

            if (count == 0) {
                Log.i(LOGTAG, "TIME OUT Size[" + count + "]");
                throw new ICSException("ICS接続エラー Size[0]");
            }else{

                if (readBuff[0] == header) {
                    if (count <= size) {
                        Log.i(LOGTAG, "TIME OUT Size[" + count + "]");
                        throw new ICSException("ICS接続エラー Size[" + count + "]");
                    }
                } else {
                    if (count > size - 1) {
                        //先頭ヘッダ抜け時
                        //＋１ずらして配列生成
                        for (int h = size - 1; h >= 0; h--) {
                            readBuff[h + 1] = readBuff[h];
                        }
                    } else {
                        Log.i(LOGTAG, "TIME OUT Size[" + count + "]");
                        throw new ICSException("ICS接続エラー Size[" + count + "]");
                    }
                }

                // Returned only after the length checks above have passed.
                return readBuff;
            }

        } catch (Exception e) {
            Log.e(LOGTAG, e.getMessage(), e);
            throw e;
        }
    }

    // ICS ST機種 0xd5
    // sendBuff：送信データ
    public static boolean writeStData(SerialCtrl serialCtrl, byte[] sendBuff) throws Exception{
        // Retries when an attempt returns false as well as when it throws; the exception kept is
        // the latest one, and it is rethrown even if a later attempt merely returned false.
        Exception ex = null;
        for(int t=0;t<2;t++){
            try {
                if(writeStDataTask(serialCtrl, sendBuff)){
                    return true;
                }
            } catch (Exception e) {
                ex = e;
            }
            // Pauses 100 ms after each unsuccessful attempt.
            wait(100);
        }
        if(ex != null){
            throw ex;
        }else{
            return false;
        }
    }

    public static boolean writeStDataTask(SerialCtrl serialCtrl,byte[] sendBuff) throws Exception {
        try {
            Log.i(LOGTAG, "write");
            byte[] recvBuff = new byte[60];
            // 送信前にバッファをクリア
            while(true){
                // Unlike the read path, this keeps reading until read reports nothing, so the
                // whole backlog is cleared before sending.
                int readSize = serialCtrl.read(recvBuff);
                if(readSize <= 0){
                    break;
                }
            }
            //数値だとbyte値に収まらないため
            sendBuff[0]=(byte)0xd5;
            StringBuffer psb = new StringBuffer();
            // The caller must supply at least 21 bytes, since exactly 21 are logged and then sent.
            for (int i = 0; i < 21; i++) {
                psb.append(Integer.toHexString(sendBuff[i] & 0xff)).append(' ');
            }
            Log.i(LOGTAG, "DATA:" + psb.toString());
            StringBuffer sb = new StringBuffer();
            serialCtrl.write(sendBuff,21);
            byte[] readBuff = new byte[1024];
            int recvSize = 0;
            // Polls up to 50 times with 10 ms pauses; stops once 22 bytes have arrived after an
            // echoed 0xd5, or 21 without it.
            for (int i = 0; i < 50; i++) {
                int readSize = serialCtrl.read(recvBuff);
                for (int j = 0; j < readSize; j++) {
                    readBuff[recvSize] = recvBuff[j];
                    recvSize++;
                }
                if (recvSize > 0) {
                    if (readBuff[0] == (byte)0xd5) {
                        if (recvSize > 21) {
                            break;
                        }
                    } else {
                        if (recvSize > 20) {
                            break;
                        }
                    }
                }
                wait(10);
            }
            Log.i(LOGTAG, "DATA:" + sb.toString());

            // No bytes at all is an error, but a short non-empty reply is still judged by its last
            // byte.
            if (recvSize == 0) {
                Log.i(LOGTAG, "TIME OUT Size[" + recvSize + "]");
                throw new ICSException("ICS書き込みエラー");
            }

            sb = new StringBuffer();
            for (int i = 0; i < recvSize; i++) {
                sb.append(Integer.toHexString(readBuff[i] & 0xff)).append(' ');
            }
            Log.i(LOGTAG, "DARE:" + sb.toString());

            // Success depends only on the last byte received being 6, whatever came before it.
            return (readBuff[recvSize - 1] == 6);

        } catch (Exception e) {
            Log.e(LOGTAG, e.getMessage(), e);
            throw e;
        }
    }

    // ICS TH機種 0xd6
    // sendBuff：送信データ
    public static boolean writeThData(SerialCtrl serialCtrl, byte[] sendBuff) throws Exception{
        // Same two-attempt policy as writeStData, applied to the 0xd6 frame.
        Exception ex = null;
        for(int t=0;t<2;t++){
            try {
                if(writeThDataTask(serialCtrl, sendBuff)){
                    return true;
                }
            } catch (Exception e) {
                ex = e;
            }
            wait(100);
        }
        if(ex != null){
            throw ex;
        }else{
            return false;
        }
    }

    public static boolean writeThDataTask(SerialCtrl serialCtrl,byte[] sendBuff) throws Exception {
        try {
            Log.i(LOGTAG, "write");
            byte[] recvBuff = new byte[60];
            // 送信前にバッファをクリア
            while(true){
                int readSize = serialCtrl.read(recvBuff);
                if(readSize <= 0){
                    break;
                }
            }
            //数値だとbyte値に収まらないため
            sendBuff[0]=(byte)0xd6;
            StringBuffer psb = new StringBuffer();
            for (int i = 0; i < 17; i++) {
                psb.append(Integer.toHexString(sendBuff[i] & 0xff)).append(' ');
            }
            Log.i(LOGTAG, "DATA:" + psb.toString());
            StringBuffer sb = new StringBuffer();

            serialCtrl.write(sendBuff,17);

            byte[] readBuff = new byte[1024];
            int recvSize = 0;
            // Stops after 18 bytes when the reply starts with 0xd6, after 17 otherwise, or after
            // 50 polls.
            for (int i = 0; i < 50; i++) {
                int readSize = serialCtrl.read(recvBuff);
                for (int j = 0; j < readSize; j++) {
                    readBuff[recvSize] = recvBuff[j];
                    recvSize++;
                }
                if (recvSize > 0) {
                    if (readBuff[0] == (byte)0xd6) {
                        if (recvSize > 17) {
                            break;
                        }
                    } else {
                        if (recvSize > 16) {
                            break;
                        }
                    }
                }
                wait(10);
            }
            Log.i(LOGTAG, "DATA:" + sb.toString());

            if (recvSize == 0) {
                Log.i(LOGTAG, "TIME OUT Size[" + recvSize + "]");
                throw new ICSException("ICS書き込みエラー");
            }

            sb = new StringBuffer();
            for (int i = 0; i < recvSize; i++) {
                sb.append(Integer.toHexString(readBuff[i] & 0xff)).append(' ');
            }
            Log.i(LOGTAG, "DARE:" + sb.toString());

            // As with the 0xd5 write, only the final received byte decides the result.
            return (readBuff[recvSize - 1] == 6);

        } catch (Exception e) {
            Log.e(LOGTAG, e.getMessage(), e);
            throw e;
        }

    }

    /**
     * Fixed-delay pause shared by the polling loops and the retry wrappers; an int argument
     * resolves here rather than to Object.wait.
     */
    private static void wait(int waitTime){
        try {
            // An interrupt ends the pause early, and the thread's interrupt flag is set again so
            // the following pauses end at once and the caller can see it.
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
