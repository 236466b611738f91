// Stand-in for imagescience.random.PoissonGenerator (imagescience cannot be had here). The callers
// only construct it, so it holds no draws.
package imagescience.random;

public class PoissonGenerator {
}
