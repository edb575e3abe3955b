package com.norlenor;

import java.io.IOException;

public final class ResponseParser extends SectionParser
{

	/**
	 * Fills a BehaviourRecord from child tags. The loop ends only when next() or a read throws
	 * PositionException or IOException. mode picks the map that "arg" tags go into.
	 */
	public final void handleEvent(XmlParser parser, int mode, int tag, Object obj)
	{
		boolean done = false;
		int index = 0;
		BehaviourRecord record = (BehaviourRecord)obj;
		do
		{
			try
			{
				parser.next();
				// Only events of type 2 are examined. All others are skipped.
				if (parser.eventType == 2)
				{
					(new StringBuffer()).append("parser get name : ").append(parser.name).toString();
					if (parser.name.equals("name"))
					{
						String content = parser.getText();
						record.name = content;
						(new StringBuffer()).append("name: ").append(content).toString();
					} else
					if (parser.name.equals("type"))
					{
						String content = parser.getText();
						record.type = content;
						(new StringBuffer()).append("type: ").append(content).toString();
					} else
					if (parser.name.equals("user"))
					{
						String content = parser.getText();
						record.myBehaviour = content;
						(new StringBuffer()).append("user: ").append(content).toString();
					} else
					if (parser.name.equals("search"))
					{
						String content = parser.getText();
						record.searchBehaviour = content;
						(new StringBuffer()).append("search: ").append(content).toString();
					} else
					if (parser.name.equals("allowIncomingCard"))
					{
						// The state is read only when it is the first attribute. Otherwise the tag
						// is ignored.
						if (parser.attributeCount > 0 && parser.getAttributeName(0).equals("state"))
						{
							boolean state = parseBoolean(parser.getAttributeValue(0));
							(new StringBuffer()).append("enable incoming card = ").append(state).toString();
							record.dirty = state;
						}
					} else
					if (parser.name.equals("extra"))
					{
						// Recurses with mode 1, which matches no "arg" case. The inner call
						// returns only after its own loop ends by exception, and then this loop
						// calls next() again.
						handleEvent(parser, 1, 0, record);
					} else
					if (parser.name.equals("card"))
					{
						String content = parser.getText();
						record.card = content;
						(new StringBuffer()).append("card: ").append(content).toString();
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
							// parseContent returns. index is only logged.
							index = parseContent(parser);
							record.attributes.put(contentName, contentFile);
							break;

						case 4:
							index = parseContent(parser);
							record.extras.put(contentName, contentFile);
							break;

						case 5:
							index = parseContent(parser);
							// Options store contentUrl rather than contentFile.
							record.options.put(contentName, contentUrl);
							break;

						case 6:
							break;

						default:
							(new StringBuffer()).append("case not handled !!! case: ").append(mode).toString();
							break;
						}
					} else
					{
						(new StringBuffer()).append("unhandled Attribute: ").append(parser.name).toString();
					}
					(new StringBuffer()).append("index=").append(index).toString();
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
