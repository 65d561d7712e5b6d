// Stand-in for the host platform (kd.bos): the user's regional settings. The stand-in host has one
// date format for every user.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }
}
