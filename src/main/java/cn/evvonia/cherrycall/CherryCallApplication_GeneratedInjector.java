/*
 * Declares one method through which a component injects an existing CherryCallApplication
 * instance.
 */
package cn.evvonia.cherrycall;

public interface CherryCallApplication_GeneratedInjector {
  void injectCherryCallApplication(CherryCallApplication cherryCallApplication);
}
