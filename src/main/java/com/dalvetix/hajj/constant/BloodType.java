/*
 * The four ABO blood groups, each with a fixed integer code from 0 (O) to 3 (AB).
 */
package com.dalvetix.hajj.constant;

public enum BloodType {

    O(0),
    A(1),
    B(2),
    AB(3),
    ;

    private int bloodTypeConstant;

    BloodType(int bloodTypeConstant) {
        this.bloodTypeConstant = bloodTypeConstant;
    }

    public int getBloodTypeConstant() {
        return bloodTypeConstant;
    }
}
