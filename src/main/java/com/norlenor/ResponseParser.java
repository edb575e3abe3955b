/*
 * Reads child elements into the BehaviourRecord passed as obj, advancing the parser until it
 * throws PositionException or IOException, either of which ends the loop. Known tag names copy
 * element text or a state attribute into record fields, or pass the counts to inherited helpers.
 * An arg element reads a name and value into one of three maps chosen by mode.
 */
package com.norlenor;

import java.io.IOException;

public final class ResponseParser extends SectionParser
{

	public final void handleEvent(XmlParser parser, int mode, int tag, Object obj)
	{
		boolean done = false;
		BehaviourRecord record = (BehaviourRecord)obj;
		do
		{
			try
			{
				parser.next();
				// Only events of type 2 are examined, and every other event is skipped.
				if (parser.eventType == 2)
				{
					if (parser.name.equals("name"))
					{
						record.name = parser.getText();
					} else
					if (parser.name.equals("type"))
					{
						record.type = parser.getText();
					} else
					if (parser.name.equals("user"))
					{
						record.myBehaviour = parser.getText();
					} else
					if (parser.name.equals("search"))
					{
						record.searchBehaviour = parser.getText();
					} else
					if (parser.name.equals("allowIncomingCard"))
					{
						if (parser.attrCount > 0 && parser.getAttributeName(0).equals("state"))
						{
							record.allowIncomingCard = parseBoolean(parser.getAttributeValue(0));
						}
					} else
					if (parser.name.equals("extra"))
					{
						// Recurses with mode 1 into the same record and reads until the input
						// throws. arg elements met there match no case and are dropped.
						handleEvent(parser, 1, 0, record);
					} else
					if (parser.name.equals("card"))
					{
						record.card = parser.getText();
					} else
					if (parser.name.equals("images"))
						parseImageCount(parser, record);
					else
					if (parser.name.equals("videos"))
						parseVideoCount(parser, record);
					else
					if (parser.name.equals("weblinks"))
						parseWebLinkCount(parser, record);
					else
					if (parser.name.equals("activity"))
						parseActivityCount(parser, record);
					else
					if (parser.name.equals("arg"))
					{
						switch (mode)
						{
						case 3:
							// The map entry uses contentName and contentFile as they stand after
							// parseContent returns.
							parseContent(parser);
							record.attributes.put(contentName, contentFile);
							break;

						case 4:
							parseContent(parser);
							record.extras.put(contentName, contentFile);
							break;

						case 5:
							parseContent(parser);
							// Mode 5 stores contentUrl, not contentFile, under the parsed name.
							record.options.put(contentName, contentUrl);
							break;

						case 6:
							break;

						default:
							break;
						}
					}
				}
			}
			catch (PositionException e)
			{
				done = true;
			}
			catch (IOException e)
			{
				done = true;
			}
		} while (!done);
	}
}
