/*
 * Empty public class with no fields or methods.
 */
package metrics.collection.infra;

public class CollectionInfo {}
