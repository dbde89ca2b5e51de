/*
 * Maps a mood index to a drawable resource. Indexes -5 to -1 and 1 to 11 each have their own icon,
 * while 0 (DEFAULT_EMO) and any other value fall back to the peaceful icon. The class has only
 * static members and a private constructor, so it is never instantiated.
 */
package com.quavetro.journal3.entities;

import com.quavetro.journal3.R;

public class Emotion {
    public static final int DEFAULT_EMO = 0;
    private Emotion() {
    }

    public static int getIcon(int index) {
        // This initial value covers index 0 and every index outside the listed cases, so an
        // unknown mood still yields a valid resource id.
        int result = R.drawable.global_emo_0_peaceful;
        switch (index) {
            case -5:
                result = R.drawable.global_emo_e_purple;
                break;
            case -4:
                result = R.drawable.global_emo_d_yellow;
                break;
            case -3:
                result = R.drawable.global_emo_c_green;
                break;
            case -2:
                result = R.drawable.global_emo_b_blue;
                break;
            case -1:
                result = R.drawable.global_emo_a_red;
                break;
            case 1:
                result = R.drawable.global_emo_1_happy;
                break;
            case 2:
                result = R.drawable.global_emo_2_sad;
                break;
            case 3:
                result = R.drawable.global_emo_3_scared;
                break;
            case 4:
                result = R.drawable.global_emo_4_angry;
                break;
            case 5:
                result = R.drawable.global_emo_5_surprised;
                break;
            case 6:
                result = R.drawable.global_emo_6_angel;
                break;
            case 7:
                result = R.drawable.global_emo_7_big_eye;
                break;
            case 8:
                result = R.drawable.global_emo_8_tongue;
                break;
            case 9:
                result = R.drawable.global_emo_9_unhappy;
                break;
            case 10:
                result = R.drawable.global_emo_10_money;
                break;
            case 11:
                result = R.drawable.global_emo_11_kiss;
                break;
        }
        return result;
    }
}
