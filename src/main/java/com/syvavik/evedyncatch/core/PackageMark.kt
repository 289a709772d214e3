package com.syvavik.evedyncatch.core

/**
 * 包裹标记
 *
 * @param number 标记编号
 * @param time 标记时间
 */
data class PackageMark(
    val number: Int,
    val time: Int
)
