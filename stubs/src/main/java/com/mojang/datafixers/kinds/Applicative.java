// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.Applicative (library interface; not the real source).
package com.mojang.datafixers.kinds;

/** What combines boxed values of F (here: RecordCodecBuilder.Instance). */
public interface Applicative<F, Mu> {}
