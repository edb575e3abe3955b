/*
 * Reads an account section from an XmlParser event stream into a UserAccount. handleEvent pulls
 * events until isEndEvent or a parser exception stops it, and it dispatches each opened element by
 * name. List elements re-enter handleEvent through the SectionParser count helpers, passing a
 * substate and the declared count. Inside a list, parseContent reads each arg element into the
 * shared static content fields, and the substate decides which account setter stores them.
 */
package com.norlenor;

import java.io.IOException;

public final class AccountParser extends SectionParser {

    public final void handleEvent(XmlParser parser, int substate,
                                  int arraySize, Object data) {
        int argCount = 0;
        boolean isEnd = false;
        // data must be a UserAccount, or the cast throws ClassCastException.
        UserAccount user = (UserAccount) data;

        while (!isEnd) {
            try {
                parser.next();
                // event type 2: an element was opened
                if (parser.eventType == 2) {
                    if ((parser.name.equals("nickname"))) {
                        String nickname = parser.getText();
                        user.setNickname(nickname);
                    }
                    else if (parser.name.equals("profiles")) {
                        parseProfileCount(parser, user);
                    }
                    else if (parser.name.equals("serverdate")) {
                        String warningDate = parser.getText();
                        try {
                            user.setWarningDate(warningDate);
                        }
                        catch(Exception e) { }
                    }
                    else if (parser.name.equals("account")) {
                        parseAccount(parser, user);
                    }
                    else if (parser.name.equals("extra")) {
                        // Recursing with substate 1 makes the nested loop return at the first
                        // event of type 3, since isEndEvent ends substate 1 there whatever the
                        // counts.
                        handleEvent(parser, 1, 0, user);
                    }
                    else if (parser.name.equals("images")) {
                        parseImageCount(parser, user);
                    }
                    else if (parser.name.equals("weblinks")) {
                        parseWebLinkCount(parser, user);
                    }
                    else if (parser.name.equals("arg")) {
                        // argCount holds the arg's index attribute, not a running tally.
                        // isEndEvent compares it with arraySize, so with count 3 the list ends at
                        // the first type-3 event after an arg whose index is 3 or more. Substates
                        // other than 2 to 5 read no attributes.
                        switch (substate) {
                            case 2: // profiles
                                argCount = parseContent(parser);
                                user.addUrl(contentFile);
                                break;
                            case 3: // images
                                argCount = parseContent(parser);
                                user.putSetting(contentName, contentFile);
                                break;
                            case 4: // videos
                                argCount = parseContent(parser);
                                user.putOption(contentName, contentFile);
                                break;
                            case 5: // web links
                                argCount = parseContent(parser);
                                user.putParameter(contentName, contentUrl);
                                break;
                            default:
                                break;
                        }
                    }
                }
                else {
                    isEnd = isEndEvent(parser.eventType, substate, argCount, arraySize);
                }
            }
            catch (PositionException e) {
                isEnd = true;
            }
            catch (IOException e) {
                isEnd = true;
            }
        }
    }
}
