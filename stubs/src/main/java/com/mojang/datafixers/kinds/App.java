// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.App (library interface; not the real source).
package com.mojang.datafixers.kinds;

/** A value of type A inside the "box" F (here: a record field codec of the record named by F). */
public interface App<F, A> {}
