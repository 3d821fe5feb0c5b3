/*
 * Declares package-private integer constants. There is a set of CODE values, each equal to the
 * number in its name and listed out of numeric order, and nine KIND values. The class has no
 * methods, so callers read these fields directly.
 */
package LanveZa;

public class AlertCodes {

    final static int CODE_143 = 143;
    final static int CODE_191 = 191;
    final static int CODE_192 = 192;
    final static int CODE_193 = 193;
    final static int CODE_194 = 194;
    final static int CODE_195 = 195;
    final static int CODE_196 = 196;
    final static int CODE_197 = 197;
    final static int CODE_198 = 198;
    final static int CODE_199 = 199;
    final static int CODE_220 = 220;
    final static int CODE_221 = 221;
    final static int CODE_222 = 222;
    final static int CODE_223 = 223;
    final static int CODE_228 = 228;
    final static int CODE_432 = 432;
    final static int CODE_501 = 501;
    final static int CODE_201 = 201;
    final static int CODE_202 = 202;
    final static int CODE_203 = 203;
    final static int CODE_204 = 204;

    /**
     * The KIND values run from 0 to 8 in steps of one, so each equals its suffix.
     */
    final static int KIND_0 = 0;
    final static int KIND_1 = 1;
    final static int KIND_2 = 2;
    final static int KIND_3 = 3;
    final static int KIND_4 = 4;
    final static int KIND_5 = 5;
    final static int KIND_6 = 6;
    final static int KIND_7 = 7;
    final static int KIND_8 = 8;

}
