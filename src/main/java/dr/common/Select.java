/*
 * Builds SQL select strings that return rows of a target table whose id is listed in a relation
 * table against one given id, which is spliced in between double quotes.
 */
package dr.common;

public abstract class Select {

	public static String findContainees(String containerId,
										String relationTable,
										String targetTable)
	{
		return "select * from " + targetTable +
			   " where id in (" + 
			   "select containeeId " +
			   "from " + relationTable + " " +
			   "where containerId = " + "\"" + containerId + "\"" + 
			   ")";
	}

	/**
	 * Same shape as findContainees, but follows the relation from objectId1 to objectId2.
	 */
	public static String findConnectees2(String objectId1,
										String relationTable,
										String targetTable)
	{
		return "select * from " + targetTable +
			   " where id in (" + 
			   "select objectId2 " +
			   "from " + relationTable + " " +
			   "where objectId1 = " + "\"" + objectId1 + "\"" + 
			   ")";
	}

}
