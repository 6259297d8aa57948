/*
 * Prints fixed product and build identification lines to standard output, then ends the process
 * with status 0. The strings are literals, so changing the reported release details means editing
 * them here.
 */
package com.hp.whatstring;

public class Version {
    /** Display release information and exit.
     */
    public static void main(String args[]) {
	System.out.println("\tProduct Name: HP Continentalclusters Version: A.05.00");
	System.out.println("\tContinental Cluster sentryd");

	System.out.println("\tBuild JDK:\t1.4.2.04 Runtime Environment, Standard Edition (build 1.4.2.04-040628-18:09) Server VM (build 1.4.2 1.4.2.04-040628-20:03-PA_RISC2.0 PA2.0 (aCC_AP), mixed mode)");
	System.out.println("\tBuild date:\tTue Sep 21 16:09:23 PDT 2004");
	System.out.println("\tBuild id:\tdr_a0500_1111_rel_vw");


	System.exit(0);
    }
}
