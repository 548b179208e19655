/*
 * The four results of NavigationPolicy.classify; MainActivity.navigate treats BLANK and REJECTED
 * alike.
 */
package club.cydefen.app

enum class Destination { INTERNAL, EXTERNAL, BLANK, REJECTED }
