/*
 * Converts between strings and the raw bytes of BaseBluetoothClient. send() encodes text either as
 * hex digits or through a charset, and receive() drains the base buffer and renders it as hex or
 * text. Format value 1 selects hex in each direction; any other value, including the default 2,
 * selects plain strings.
 */
package com.zenvivik.digitalpressuregauge_mg.bluetooth;

import com.zenvivik.digitalpressuregauge_mg.util.AppLogger;
import com.zenvivik.digitalpressuregauge_mg.util.HexUtils;

import java.io.UnsupportedEncodingException;

/**
 * SPP蓝牙客户端
 */
public final class BluetoothSppClient extends BaseBluetoothClient {

    private byte sendFormat = 2;
    private byte receiveFormat = 2;

    // 字节数据
    private byte[] data = null;
    /**
     * When null or not supported by the platform, the default charset is used.
     */
    protected String charset = null;

    public BluetoothSppClient(String btAddr) {
        super(btAddr);
    }

    public void setSendFormat(byte fmtSnd) {
        sendFormat = fmtSnd;
    }

    public void setReceiveFormat(byte fmtRcv) {
        receiveFormat = fmtRcv;
    }

    // 发送
    public int send(String sData) {
        byte[] cmd;
        // 如果发送的是HEX模式
        if (1 == sendFormat) {
            AppLogger.debug("BluetoothSppClient", "sData = " + sData + "......验证："
                    + HexUtils.isHexString(sData));

            // Non-hex input in hex mode returns 0 before anything is written, which callers can
            // tell apart from write's -2 and -3.
            if (!HexUtils.isHexString(sData)) {
                return 0;
            }

            AppLogger.debug("BluetoothSppClient", "sData = " + sData);
            cmd = HexUtils.hexStringToByteArray(sData);
        } else {
            // 其他模式都是字符串
            if (charset != null) {
                try {
                    cmd = sData.getBytes(charset);
                    return write(cmd);
                } catch (UnsupportedEncodingException e) {
                    // 编码不支持时使用默认编码
                }
            }
            cmd = sData.getBytes();
        }

        return write(cmd);
    }

    // 接收
    public String receive() {
        String result;
        // Null on the call that starts the read task and whenever nothing is buffered, so callers
        // must handle a null result.
        byte[] btTmp = super.readAll();
        if (btTmp != null) {
            AppLogger.error("BluetoothSppClient", "btTmp.length = " + btTmp.length
                    + "收到的结果是:" + new String(btTmp));

            // 如果格式为HEX
            if (1 == receiveFormat) {
                AppLogger.debug("BluetoothSppClient", "当前模式是16进制模式");
                // A single space follows the hex digits; BlueManager strips spaces before checking
                // length.
                result = HexUtils.bytesToHexString(btTmp, btTmp.length).concat(" ");
            } else {
                AppLogger.debug("BluetoothSppClient", "当前模式是字符串模式");
                result = new String(btTmp);
            }
        } else {
            result = null;
        }

        return result;
    }
}
