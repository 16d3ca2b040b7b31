package demo.builder.excluded;

/**
 * A class the builder's excludes leave out.
 */
public class Skipped {
}
