package com.syvavik.evedyncatch.core

/**
 * 包裹环境数据
 *
 * @param temperature 温度
 * @param pressure 气压
 * @param light 光照
 */
data class PackageEnvironment(
    val temperature: Float,
    val pressure: Int,
    val light: Int
)
