/*
 * Two static arrays pairing article titles with texts by index.
 */
package dalrodor.player;

class ArticleData {
	
	static String [] titles = { 			   
				   "Article One",
				   "Article Two"
			        };

	static String [] texts = {
			   "Article One text",	 
			   "Article Two"
			   }; 
	
}
