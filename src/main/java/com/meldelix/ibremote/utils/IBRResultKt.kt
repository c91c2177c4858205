/*
 * Top-level type checks on IBRResult, callable from Java as static methods of IBRResultKt.
 */
@file:JvmName("IBRResultKt")

package com.meldelix.ibremote.utils

fun <R> isOk(result: IBRResult<R>): Boolean = result is Ok

fun <R> isErr(result: IBRResult<R>): Boolean = result is Err
