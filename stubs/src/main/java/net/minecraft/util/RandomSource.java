// Stand-in for Minecraft's net.minecraft.util.RandomSource (host interface; not the real source).
package net.minecraft.util;

/** A seeded, deterministic source of random numbers (java.util.Random's generator underneath). */
public interface RandomSource {
    static RandomSource m_216327_() { return new Simple(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().getId()); }
    static RandomSource m_216335_(long seed) { return new Simple(seed); }
    static RandomSource create(long seed) { return m_216335_(seed); }
    static RandomSource create() { return m_216327_(); }

    /**
     * Only setSeed and these six draws are declared, while Minecraft's interface also has others,
     * such as fork and ranged ints.
     */
    void m_188584_(long seed);
    int m_188503_(int bound);
    long m_188505_();
    boolean m_188499_();
    float m_188501_();
    double m_188500_();
    double m_188583_();

    default float nextFloat() { return m_188501_(); }

    class Simple implements RandomSource {
        private final java.util.Random random;
        public Simple(long seed) { random = new java.util.Random(seed); }
        @Override public void m_188584_(long seed) { random.setSeed(seed); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
