/*
 * Declares an empty BaseDialog class with no members or behavior.
 */
package cn.evvonia.cherrycall.base

class BaseDialog
