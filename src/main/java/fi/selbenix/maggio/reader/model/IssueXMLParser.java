/*
 * Builds an Issue model from an issue XML document with a pull parser, reading the event stream
 * once through nested methods that each consume one element up to its matching end tag.
 * parseIssueWithParser reads the root attributes, then passes the "items" element to
 * parseArticles, which calls parsePage for each page; parsePage in turn calls
 * parseObjectsPositioned and parseObject. Ad entries met on the way go into one map that is passed
 * down this chain and stored on the issue. After the document ends, spread-layout issues get
 * screen-sized orientations on their ad pages, and each spread gets a forced orientation from what
 * its pages support. Failures inside parsing are logged and give a null Issue.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IssueXMLParser {
	/**
	 * Null namespace for the require calls, which matches namespace processing being switched off
	 * in parsePrivate.
	 */
	private static final String ns = null;
	/**
	 * Parses timestamps made of year-month-day, 24-hour time and a numeric zone offset, using the
	 * US locale. SimpleDateFormat keeps mutable state, so one parser instance should not be used
	 * by several threads at once.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
	
	/**
	 * Wraps any exception that escapes parsePrivate in an XMLParsingException that keeps the
	 * cause. parsePrivate catches most failures itself and returns null, so callers must handle a
	 * null Issue as well as the exception.
	 */
	public Issue parse(InputStream in) throws XMLParsingException {
		try {
			return parsePrivate(in);
		} catch (Exception e) {
			Log.error("Parsing issue failed with exception", e);
			throw new XMLParsingException("XML parsing error", e);
		}
	}
	
	/**
	 * Exceptions raised while parsing are logged and swallowed, so the result is null. The stream
	 * is closed in finally on every path, so the caller gives up the stream by passing it here.
	 */
	private Issue parsePrivate(InputStream in) throws XmlPullParserException, IOException, XMLParsingException {
		Issue issue = null;
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, getName returns raw tag names and the null namespace in require
			// matches.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(in, null);
			// Moves past the prolog and whitespace to the root start tag, which
			// parseIssueWithParser requires to be "issue".
			parser.nextTag();
			issue = parseIssueWithParser(parser);
		} catch (Exception e) {
			Log.error("Parsing issue failed with exception", e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				Log.error("Closing issue InputStream failed with exception", e);
			}
		}
		
		return issue;
	}
	
	private String parseFilePath(String filePathString) throws XmlPullParserException, IOException, XMLParsingException {
		String prefix = "file://";
		
		if (!filePathString.startsWith(prefix)) {
			return null;
		} else {
			return filePathString.substring(prefix.length());
		}
	}
	
	/**
	 * A missing attribute counts as false; a present one follows the rules of parseBoolean.
	 */
	private boolean getBooleanAttribute(XmlPullParser parser, String attribute) {
		String attributeString = parser.getAttributeValue(null, attribute);
		return attributeString != null && parseBoolean(attributeString);
	}

	/**
	 * Must be called while positioned on a page start tag, so the first pass of the loop reads the
	 * page's own attributes. Returns at the page end tag, or returns null there when the page is
	 * replaceable and the caller asked to drop such pages.
	 */
	private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean shouldDropReplaceableAds) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, null, "page");
		
		Page page = new Page();
		
		// The orientation most recently opened by verticalpage or horizontalpage; ppreview,
		// content_data and objects_positioned attach to it and throw if none has been seen yet.
		PageOrientation currentPageOrientation = null;
		boolean replaceableByCustomizedAds = false;
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("guid")) {
					page.setGuid(parseText(parser));
				} else if (name.equals("analytics_id")) {
					page.setAnalyticsID(parseText(parser));
				} else if (name.equals("page")) {
					// Read from the page start tag itself on the first pass of the loop.
					replaceableByCustomizedAds = getBooleanAttribute(parser, "replaceable_by_customized_ads");
					boolean noAdsAfter = getBooleanAttribute(parser, "no_ads_after");
					page.setNoAdsAfter(noAdsAfter);
				} else if (name.equals("verticalpage")) {
					currentPageOrientation = getPageOrientation(parser, Issue.Orientation.PORTRAIT);
					page.setPortraitPageOrientation(currentPageOrientation);
				} else if (name.equals("horizontalpage")) {
					currentPageOrientation = getPageOrientation(parser, Issue.Orientation.LANDSCAPE);
					page.setLandscapePageOrientation(currentPageOrientation);
				} else if (name.equals("ppreview")) {
					if (currentPageOrientation != null) {
						String filePath = parseFilePath(parseText(parser));
						
						// The file reference is created lazily and shared with content_data, so
						// either element order fills the same reference.
						if (currentPageOrientation.getPageFileReference() == null) {
							PageFileReference fileReference = new PageFileReference();
							currentPageOrientation.setPageFileReference(fileReference);
						}
						currentPageOrientation.getPageFileReference().setFilePath(filePath);
						// The extension of the stripped path selects the file type, so
						// "pages/p1.pdf" gives the extension "pdf".
						String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
						currentPageOrientation.getPageFileReference().setType(PageFileReference.typeFromFileExtension(fileExtension));
					} else {
						throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
					}
				} else if (name.equals("content_data")) {
					if (currentPageOrientation != null) {
						String filePath = parseFilePath(parseText(parser));
						
						if (currentPageOrientation.getPageFileReference() == null) {
							PageFileReference fileReference = new PageFileReference();
							currentPageOrientation.setPageFileReference(fileReference);
						}
						currentPageOrientation.getPageFileReference().setContentDataPath(filePath);
					} else {
						throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
					}
				} else if (name.equals("objects_positioned")) {
					if (currentPageOrientation != null) {
						parseObjectsPositioned(parser, currentPageOrientation, adInfos);
					} else {
						throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
					}
				}
				break;
				
			case XmlPullParser.END_TAG:
				// Only the page end tag stops the loop; end tags of children fall through to
				// next().
				if (parser.getName().equals("page")) {
					if (replaceableByCustomizedAds && shouldDropReplaceableAds) {
						page = null;
					}
					
					return page;
				}
				break;
			}
			
			eventType = parser.next();
		}
		
		// Reached when the document ends before the page end tag.
		throw new XMLParsingException("Unexpected page parsing end reached");
	}
	
	/**
	 * Reads sizes from the current verticalpage or horizontalpage start tag. Width and height are
	 * required; the original size stays null unless both of its attributes are present.
	 */
	private PageOrientation getPageOrientation(XmlPullParser parser, Issue.Orientation orientation) throws XMLParsingException {
		PageOrientation currentPageOrientation = new PageOrientation();
		
		currentPageOrientation.setOrientation(orientation);
		
		Size pageSize = getSizeAttributes(parser, "width", "height");
		if (pageSize == null) {
			throw new XMLParsingException("Page size cannot be null");
		}
		currentPageOrientation.setPageSize(pageSize);
		
		Size originalPageSize = getSizeAttributes(parser, "original_width", "original_height");
		currentPageOrientation.setOriginalPageSize(originalPageSize);
		
		return currentPageOrientation;
	}
	
	/**
	 * Returns null unless both attributes are present. Both values must lie in 1..9999: width 768
	 * with height 1024 gives a Size, while 0 or 10000 throws. Non-numeric text throws
	 * NumberFormatException, which propagates.
	 */
	private Size getSizeAttributes(XmlPullParser parser, String widthAttribute, String heightAttribute) throws XMLParsingException {
		Size size = null;
		
		String widthString = parser.getAttributeValue(null, widthAttribute);
		String heightString = parser.getAttributeValue(null, heightAttribute);
		
		if (widthString != null && heightString != null) {
			int width = Integer.parseInt(widthString);
			int height = Integer.parseInt(heightString);
			
			if (width > 0 && width < 10000 && height > 0 && height < 10000) {
				size = new Size(width, height);
			} else {
				throw new XMLParsingException("Invalid size");
			}
		}
		
		return size;
	}
	
	/**
	 * Consumes objects_positioned up to its own end tag and hands each object child to
	 * parseObject; other children are skipped.
	 */
	private void parseObjectsPositioned(XmlPullParser parser, PageOrientation currentPageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, null, "objects_positioned");
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("object")) {
					parseObject(parser, currentPageOrientation, adInfos);
				}
				break;
				
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("objects_positioned")) {
					return;
				}
				break;
			}
			
			eventType = parser.next();
		}
		
		throw new XMLParsingException("Unexpected page parsing end reached");
	}
	
	/**
	 * Gathers type, root path and intrinsic size from the children and builds an HtmlOverlay at
	 * the object end tag only when the type was "htmloverlay". richie_ad children register their
	 * AdInfo at once, whatever the type.
	 */
	private void parseObject(XmlPullParser parser, PageOrientation currentPageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, null, "object");
		
		String filePath = null;
		Size intrinsicSize = null;
		boolean isHtmlOverlay = false;
		
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("type")) {
					String type = parseText(parser);
					if (type.equals("htmloverlay")) {
						isHtmlOverlay = true;
					}
				} else if (name.equals("root")) {
					filePath = parseFilePath(parseText(parser));
				} else if (name.equals("intrinsic_size")) {
					// Unlike getSizeAttributes, both attributes are needed here: a missing one
					// makes Integer.parseInt throw NumberFormatException. The valid range is the
					// same 1..9999.
					String widthString = parser.getAttributeValue(null, "width");
					String heightString = parser.getAttributeValue(null, "height");
					
					int width = Integer.parseInt(widthString);
					int height = Integer.parseInt(heightString);
					
					if (width > 0 && width < 10000 && height > 0 && height < 10000) {
						intrinsicSize = new Size(width, height);
					} else {
						throw new XMLParsingException("Invalid size");
					}
				} else if (name.equals("richie_ad")) {
					String adID = parser.getAttributeValue(null, "tag");
					String urlString = parser.getAttributeValue(null, "url");
					String sizeString = parser.getAttributeValue(null, "size");
					
					// Size and URL are parsed before the check below, so a missing size or a
					// malformed URL throws NumberFormatException or MalformedURLException rather
					// than XMLParsingException.
					long size = Long.parseLong(sizeString);
					
					URL url = new URL(urlString);
					
					// TODO: check ad id format
					if (adID != null && adID.length() != 0 && size > 0) {
						AdInfo adInfo = new AdInfo();
						adInfo.setIdentifier(adID);
						adInfo.setPackageURL(url);
						adInfo.setByteSize(size);
					
						// Keyed by tag, so a later ad with the same tag replaces the earlier
						// AdInfo in the map.
						adInfos.put(adID, adInfo);
						currentPageOrientation.getPage().setAdID(adID);
					} else {
						throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adID + "', url='" + urlString + "', size='" + sizeString + "'");
					}
				}
				break;
				
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("object")) {
					if (isHtmlOverlay) {
						HtmlOverlay htmlOverlay = new HtmlOverlay();
						htmlOverlay.setFilePath(filePath);
						htmlOverlay.setIntrinsicSize(intrinsicSize);
						
						// Appends to an existing list or starts a new one, so several overlay
						// objects in one orientation build up in document order.
						ArrayList<HtmlOverlay> overlays = currentPageOrientation.getHtmlOverlays();
						if (overlays == null) {
							overlays = new ArrayList<HtmlOverlay>();
						}
						overlays.add(htmlOverlay);
						
						currentPageOrientation.setHtmlOverlays(overlays);
					}
					
					return;
				}
				break;
			}
			
			eventType = parser.next();
		}
		
		throw new XMLParsingException("Unexpected page parsing end reached");
	}
	
	/**
	 * Each item start opens an Article and its page list, child elements fill fields, and the item
	 * end tag stores the result. Opening an item inside an unclosed item, or meeting a field
	 * outside any item, throws. Returns at the items end tag.
	 */
	private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean shouldDropReplaceableAds) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, null, "items");
		
		ArrayList<Article> articles = new ArrayList<Article>();
		
		Article currentArticle = null;
		ArrayList<Page> pages = null;
				
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				
				if (name.equals("item")) {
					if (currentArticle != null) {
						throw new XMLParsingException("Current article is not null when starting a new one");
					}
					
					currentArticle = new Article();
					pages = new ArrayList<Page>();
				} else if (name.equals("id")) {
					if (currentArticle != null) {
						currentArticle.setID(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("id")) {
					if (currentArticle != null) {
						currentArticle.setID(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("guid")) {
					if (currentArticle != null) {
						currentArticle.setGuid(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("category")) {
					if (currentArticle != null) {
						currentArticle.setKicker(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("title")) {
					if (currentArticle != null) {
						currentArticle.setTitle(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("description")) {
					if (currentArticle != null) {
						currentArticle.setShortDescription(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("author")) {
					if (currentArticle != null) {
						currentArticle.setAuthor(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("intent")) {
					if (currentArticle != null) {
						String intent = parseText(parser);
						// Any value other than "not_shown_in_toc" keeps the article in the table
						// of contents, including empty text.
						currentArticle.setShowInTOC(intent == null || !intent.equals("not_shown_in_toc"));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("spread_layout")) {
					if (currentArticle != null) {
						String layoutModeString = parseText(parser);
						// Only the exact text "right" selects FIRST_PAGE_ON_RIGHT; anything else
						// gives DEFAULT.
						if (layoutModeString != null && layoutModeString.equals("right")) {
							currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
						} else {
							currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
						}
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("author")) {
					if (currentArticle != null) {
						currentArticle.setAuthor(parseText(parser));
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				} else if (name.equals("page")) {
					if (currentArticle != null) {
						Page page = parsePage(parser, adInfos, shouldDropReplaceableAds);
						
						// A null page (a dropped replaceable ad) is skipped, so the article's page
						// list leaves it out.
						if (page != null) {
							page.setArticle(currentArticle);
							pages.add(page);
						}
					} else {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
				}
				break;
				
			case XmlPullParser.END_TAG:
				name = parser.getName();
				
				if (name.equals("item")) {
					if (currentArticle != null) {
						currentArticle.setPages(pages);
						// The index equals the article's position in the returned list: the first
						// article gets 0, the second gets 1.
						currentArticle.setIndexInIssue(articles.size());
						articles.add(currentArticle);
						currentArticle = null;
						pages = null;
					} else {
						throw new XMLParsingException("No article in '" + name + "' element end.");
					}
				} else if (name.equals("items")) {
					if (currentArticle == null) {
						return articles;
					} else {
						throw new XMLParsingException("Article not null in '" + name + "' element end.");
					}
				}
				break;
			}
			
			eventType = parser.next();
		}
		
		throw new XMLParsingException("Unexpected articles parsing end reached");
	}

	/**
	 * Advances one event. On text it returns that text and moves to the next tag, normally the
	 * element's end tag. Otherwise it returns "" and leaves the parser on the event it reached,
	 * such as the end tag of an empty element.
	 */
	private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	/**
	 * Null or empty input gives null. Text that does not parse logs a warning and also gives null,
	 * so the publish date is optional.
	 */
	private Date parseDate(String string) {
		Date date = null;
		
		if (string != null && string.length() != 0) {
			try {
				date = mDateFormat.parse(string);
			} catch (ParseException e) {
				Log.warn("Coulnd't parse date '" + string + "'.");
			}
		}
		
		return date;
	}
	
	/**
	 * True for "true" in any case, or for a positive integer. "1" gives true and "0" gives false.
	 * "yes" fails Boolean.parseBoolean, then Integer.parseInt throws, and the catch leaves the
	 * result false.
	 */
	private boolean parseBoolean(String string) {
		boolean result = false;
		if (string != null) {
			try {
				result = Boolean.parseBoolean(string) || Integer.parseInt(string) > 0;
			} catch (Exception e) {
				// result = false
			}
		}
		return result;
	}
	
	/**
	 * The issue start tag creates the Issue, and later children require it to exist. Bad root
	 * attributes return null at once. The loop runs to END_DOCUMENT rather than stopping at the
	 * issue end tag.
	 */
	private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
		Issue issue = null;

		parser.require(XmlPullParser.START_TAG, ns, "issue");

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();

				if (name.equals("issue")) {
					String gridPortraitColumnsString = parser.getAttributeValue(null, "gridportraitcolumns");
					// grid_padding, maximum_zoom_factor and both version attributes are parsed
					// directly. A missing or non-numeric value throws NumberFormatException, or
					// NullPointerException from Float.parseFloat, before the validation below.
					int gridPadding = Integer.parseInt(parser.getAttributeValue(null, "grid_padding"));
					String zoomingEnabledString = parser.getAttributeValue(null, "zoom_enabled");
					String useSpreadLayoutString = parser.getAttributeValue(null, "use_spreads");
					float maximumZoomFactor = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));
					String publishDateString = parser.getAttributeValue(null, "published_date");
					String variantName = parser.getAttributeValue(null, "display_type");
					String productName = parser.getAttributeValue(null, "product_name");
					int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
					int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
					String guid = parser.getAttributeValue(null, "guid");
					String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");
					
					int gridPortraitColumns = Integer.parseInt(gridPortraitColumnsString);
					// guid and use_spreads are required, columns must be 1..10, both versions must
					// be at least METADATA_VERSION_MINIMUM, and the zoom factor must be in 1..10.
					// Four columns with zoom 3.0 passes; zoom 0.5 fails, logs every attribute and
					// returns null.
					if (guid == null || gridPortraitColumnsString == null || gridPortraitColumns <= 0
							|| gridPortraitColumns > 10 || useSpreadLayoutString == null
							|| metadataVersion < Issue.METADATA_VERSION_MINIMUM
							|| packageVersion < Issue.METADATA_VERSION_MINIMUM
							|| maximumZoomFactor < 1 || maximumZoomFactor > 10) {
						Log.warn("Invalid issue element attributes:");
						for (int i = 0; i < parser.getAttributeCount(); ++i) {
							Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
						}
						return null;
					}

					Date publishDate = parseDate(publishDateString);
					boolean useSpreadLayout = parseBoolean(useSpreadLayoutString);
					boolean zoomingEnabled = parseBoolean(zoomingEnabledString);

					issue = new Issue();
					issue.setGUID(guid);
					issue.setMetadataVersion(metadataVersion);
					issue.setPackageVersion(packageVersion);
					issue.setVariantName(variantName);
					issue.setProductName(productName);
					issue.setPublishDate(publishDate);
					issue.setGridPortraitColumns(gridPortraitColumns);
					issue.setGridCellSpacing(gridPadding);
					issue.setSupportsZooming(zoomingEnabled);
					issue.setMaximumZoomFactor(maximumZoomFactor);
					issue.setUsesSpreadLayout(useSpreadLayout);
					issue.setAdSlotName(adSlotName);
				} else if (name.equals("prerenderportraitsize_unzoomed")) {
					if (issue != null) {
						issue.setSupportsPortrait(true);
					} else {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
				} else if (name.equals("prerenderlandscapesize_unzoomed")) {
					if (issue != null) {
						issue.setSupportsLandscape(true);
					} else {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
				} else if (name.equals("issuedescription")) {
					if (issue != null) {
						issue.setTitle(parseText(parser));
					} else {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
				} else if (name.equals("longdescription")) {
					if (issue != null) {
						issue.setLongDescription(parseText(parser));
					} else {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
				} else if (name.equals("items")) {
					if (issue != null) {
						HashMap<String, AdInfo> adInfos = new HashMap<String, AdInfo>();
						// Replaceable pages are dropped only when the issue has an ad slot name.
						ArrayList<Article> articles = parseArticles(parser, adInfos, issue.getAdSlotName() != null);
						
						// The back-reference to the issue is set after all articles are parsed.
						for (Article article : articles) {
							article.setIssue(issue);
						}
						
						issue.setArticles(articles);
						issue.setAdInfos(adInfos);
					} else {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
				}
				break;

			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equals("issue")) {
				}
				break;
			}
			eventType = parser.next();
		}
		
		// Post-processing runs once the whole document is read, and only for spread layouts.
		if (issue.usesSpreadLayout()) {
			for (Page page : issue.getPages()) {
				// An ad page without a landscape orientation gets one with the screen landscape
				// size and an empty file reference. An existing portrait orientation is resized to
				// the screen portrait size.
				if (page.getAdID() != null) {
					if (page.hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE) == false) {
						PageOrientation landscape = new PageOrientation();
						landscape.setOrientation(Issue.Orientation.LANDSCAPE);
						landscape.setPageSize(issue.getScreenLandscapeSize());
						landscape.setPageFileReference(new PageFileReference());
						page.setLandscapePageOrientation(landscape);
					}
					
					if (page.hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT)) {
						page.getPortraitPageOrientation().setPageSize(issue.getScreenPortraitSize());
					}
				}
			}
			
			for (Spread spread : issue.getSpreads()) {
				boolean pagesSupportPortrait = true;
				boolean pagesSupportLandscape = true;
				
				// Each flag stays true only while every page so far has that orientation. Pages
				// with [portrait and landscape, portrait only] end with portrait true and
				// landscape false, so the spread is forced to portrait.
				for (Page page : spread.getPages()) {
					if (pagesSupportPortrait && page.hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT)) {
						pagesSupportPortrait = true;
					} else {
						pagesSupportPortrait = false;
					}
					
					if (pagesSupportLandscape && page.hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE)) {
						pagesSupportLandscape = true;
					} else {
						pagesSupportLandscape = false;
					}
				}
				
				// Every spread must share at least one orientation across all its pages.
				Assertions.assertTrue(pagesSupportPortrait || pagesSupportLandscape);
				
				// When both orientations are supported, nothing is forced.
				if (pagesSupportPortrait && pagesSupportLandscape == false) {
					spread.setForcedPageOrientation(Issue.Orientation.PORTRAIT);
				} else if (pagesSupportPortrait == false) {
					spread.setForcedPageOrientation(Issue.Orientation.LANDSCAPE);
				}
			}
		}

		return issue;
	}
}
