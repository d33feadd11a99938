/*
 * Plain data record for one effect entry: category, display name, filter, file name and size, with
 * a toString that prints every field in declaration order.
 */
package com.prilaren.nineties.model;

import app.effect.core.shader.EffectFilter;

/**
 * Effect item model class
 */

public class EffectInfo {
    public String category;     // 分类
    public String dn;           // 显示名称
    public EffectFilter filter; // 滤镜类型
    public String fn;           // 文件名称
    public int fs;              // 文件大小

    @Override
    public String toString() {
        return "EffectInfo{" +
                "category='" + category + '\'' +
                ", dn='" + dn + '\'' +
                ", filter=" + filter +
                ", fn='" + fn + '\'' +
                ", fs=" + fs +
                '}';
    }
}
