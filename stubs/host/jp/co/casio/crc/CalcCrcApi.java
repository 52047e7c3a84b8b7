// Stand-in for the outside CRC library jp.co.casio.crc.CalcCrcApi, which no registry serves:
// a CRC-16 (CCITT polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR) over the
// first length bytes of buffer.
package jp.co.casio.crc;

public class CalcCrcApi {
    public static int crc(int length, byte[] buffer) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (buffer[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
