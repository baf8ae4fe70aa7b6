/*
 * Empty final class with no members, so it holds no state and defines no behavior.
 */
package cn.evvonia.cherrycall;

public final class CherryCallApplication_ComponentTreeDeps {
}
