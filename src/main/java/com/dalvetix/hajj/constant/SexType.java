/*
 * Two sex values, each carrying its display text; Laki_Laki's text has spaces around the hyphen.
 */
package com.dalvetix.hajj.constant;

public enum SexType {
    Perempuan("Perempuan"),
    Laki_Laki("Laki - Laki");

    private String sexTypeConstant;

    SexType(String sexTypeConstant) {
        this.sexTypeConstant = sexTypeConstant;
    }

    public String getSexTypeConstant() {
        return sexTypeConstant;
    }
}
