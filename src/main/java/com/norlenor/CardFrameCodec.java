/*
 * Decides whether the local account's profiles match entries received from a peer, and builds the
 * frame of cards sent back for them. matchProfiles decodes three length-prefixed buffers into
 * parallel vectors of peer behaviours, searches and types, stores them in fields, and reports
 * whether any local profile matches any peer entry. buildCards reads those stored vectors through
 * matchCard, so it relies on an earlier matchProfiles call for the same peer. Matching goes from
 * matchCard to matchProfile for each direction, then to matchValue for each field.
 */
package com.norlenor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class CardFrameCodec
{

    /**
     * Supplies the account whose profiles, cards and names are read on each call; nothing from it
     * is cached here.
     */
    private NorlenorCanvas dataSource;
    /**
     * Parallel to peerSearches and peerTypes: index n of all three describes peer entry n. These
     * are null until matchProfiles runs, and also when the buffer it received was null or empty.
     */
    private Vector peerBehaviours;
    private Vector peerSearches;
    private Vector peerTypes;

    public CardFrameCodec(NorlenorCanvas dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * A card matches only when the profile type equals the received type and both directions
     * agree: my behaviour against the peer's search, and the peer's behaviour against my search
     * behaviour.
     */
    private boolean matchCard(int index, int peerIndex)
    {
        BehaviourRecord profile = dataSource.getAccount().getProfile(index);
        String myBehaviour = profile.myBehaviour;
        String searchBehaviour = profile.searchBehaviour;
        String type = profile.type;
        // peerIndex must be below the sizes of the stored peer vectors, or elementAt throws.
        String peerBehaviour = (String)peerBehaviours.elementAt(peerIndex);
        String peerSearch = (String)peerSearches.elementAt(peerIndex);
        // Types are compared exactly, and a type mismatch rejects the pair before any field is
        // examined.
        if(type.compareTo((String)peerTypes.elementAt(peerIndex)) == 0)
        {
            if(matchProfile(myBehaviour, peerSearch, type) && matchProfile(peerBehaviour, searchBehaviour, type))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    // A value matches a single value, a "min/max" range, or the wildcards "0", "0-0" and "0/0".
    private static boolean matchValue(String valueA, String valueB)
    {
        // An empty value matches only another empty value.
        if(valueA.equals("") || valueB.equals(""))
            if(valueA.equals(valueB))
                return true;
            else
                return false;
        // Without '/', valueB is a single value compared as text, so "05" does not match "5".
        int index = valueB.indexOf("/");
        if(index == -1)
        {
            if(valueA.compareTo(valueB) == 0 || valueB.equals("0") || valueB.equals("0-0"))
                return true;
            else
                return false;
        }
        // Example: valueA "25" against "18/30" gives 18 <= 25 <= 30 and matches, and "30/18"
        // matches too because the bounds may come in either order. valueA and both bounds must
        // parse as integers, or Integer.valueOf throws NumberFormatException.
        String smallValue = valueB.substring(0, index);
        String bigValue = valueB.substring(index + 1, valueB.length());
        if(Integer.valueOf(valueA).intValue() >= Integer.valueOf(smallValue).intValue() && Integer.valueOf(valueA).intValue() <= Integer.valueOf(bigValue).intValue() || Integer.valueOf(valueA).intValue() <= Integer.valueOf(smallValue).intValue() && Integer.valueOf(valueA).intValue() >= Integer.valueOf(bigValue).intValue() || smallValue.equals("0") && bigValue.equals("0"))
            return true;
        else
            return false;
    }

    private static boolean matchProfile(String profileA, String profileB, String type)
    {
        // Empty profiles match only each other.
        if(profileA.equals("") || profileB.equals(""))
            if(profileA.equals(profileB))
                return true;
            else
                return false;
        // Example: "1;25;3" against "1;18/30;0" matches field by field. "1;2" against "1;2;3"
        // fails because one side runs out of ';' before the other.
        if(type.compareTo(new String("standard")) == 0)
        {
            // Every ';'-separated field must match pairwise.
            int indexA;
            int indexB;
            do
            {
                indexA = profileA.indexOf(";");
                indexB = profileB.indexOf(";");
                // When neither side has a ';' left, the last fields decide the result.
                if(indexA == -1 && indexB == -1)
                    return matchValue(profileA, profileB);
                if(indexA == -1 || indexB == -1)
                    return false;
                if(indexA != -1 && indexB != -1)
                {
                    if(matchValue(profileA.substring(0, indexA), profileB.substring(0, indexB)))
                    {
                        profileA = profileA.substring(indexA + 1);
                        profileB = profileB.substring(indexB + 1);
                    } else
                    {
                        return false;
                    }
                }
            } while(indexA != -1 && indexB != -1);
        }
        if(type.compareTo(new String("community")) == 0)
        {
            // The first field must match; the rest matches any of the '|'-separated alternatives.
            int indexA = profileA.indexOf(";");
            int indexC = profileB.indexOf(";");
            // A pair where neither side has a ';' is rejected. If only one side has a ';', the
            // first-field check is skipped and the whole strings go to the alternatives loop.
            if(indexA == -1 && indexC == -1)
                return false;
            if(indexA != -1 && indexC != -1)
            {
                if(matchValue(profileA.substring(0, indexA), profileB.substring(0, indexC)))
                {
                    profileA = profileA.substring(indexA + 1);
                    profileB = profileB.substring(indexC + 1);
                } else
                {
                    return false;
                }
            }
            int indexB;
            // Example: profileA "2;5" against "2;3|5|7" matches on the first fields "2", then
            // tries "5" against "3" and "5" and matches.
            do
            {
                indexB = profileB.indexOf("|");
                if(indexB == -1)
                    return matchValue(profileA, profileB);
                if(indexB != -1)
                    if(matchValue(profileA, profileB.substring(0, indexB)))
                    {
                        return true;
                    } else
                    {
                        profileB = profileB.substring(indexB + 1);
                    }
            } while(indexB != -1);
            return false;
        } else
        {
            // Types other than "standard" and "community" match unconditionally.
            return true;
        }
    }

    /**
     * Bit n of cardMask selects received peer entry n. For each set bit, the first local profile
     * that matches and has a card yields one card: the card in UTF-8, then ';' and the profile
     * name.
     */
    public final byte[] buildCards(int cardMask, String version)
    {
        // Older protocol versions use a one-byte count and one-byte card lengths.
        if("1.0.35".equals(version) || "1.0.36".equals(version))
        {
            byte cardsFrame[] = null;
            Vector cards = new Vector();
            // bits is shifted right after each test, so bit tracks the position of the lowest
            // remaining bit. The loop stops once no set bits remain.
            int bits = cardMask;
            int bit = 0;
            UserAccount account = dataSource.getAccount();
            do
            {
                if(bits == 0)
                    break;
                if((bits & 1) == 1)
                {
                    int index = 0;
                    for(; index < account.getProfileCount(); index++)
                    {
                        String cardText;
                        // Profiles are tried in order and the inner break keeps only the first
                        // matching profile that has a card, so each set bit adds at most one card.
                        if(matchCard(index, bit) && (cardText = account.getProfileCard(index)) != null)
                        {
                            byte cardBytes[] = null;
                            try
                            {
                                cardBytes = cardText.getBytes("UTF-8");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                            }
                            String nameText = ";" + account.getProfileName(index);
                            byte nameBytes[] = null;
                            try
                            {
                                nameBytes = nameText.getBytes("UTF-8");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                            }
                            // The (byte) cast keeps the low eight bits, so this format carries
                            // lengths up to 255; they are read back as unsigned below.
                            int cardLength = cardBytes.length + nameBytes.length;
                            // card holds the length byte, followed by the card bytes and then the
                            // name bytes.
                            byte card[] = new byte[cardLength + 1];
                            card[0] = (byte)cardLength;
                            for(int nb = 0; nb < cardLength; nb++)
                                if(nb < cardBytes.length)
                                    card[nb + 1] = cardBytes[nb];
                                else
                                    card[nb + 1] = nameBytes[nb - cardBytes.length];

                            cards.addElement(card);
                            break;
                        }
                    }

                }
                // The unsigned shift lets a set bit 31 drain out; a signed shift would refill the
                // sign bit and never reach zero.
                bits>>>= 1;
                if(bits == 0)
                    break;
                bit++;
            } while(true);
            if(!cards.isEmpty())
            {
                // Sums the unsigned card lengths. Example: cards of 10 and 20 bytes give 30, so
                // the frame is 30 + 2 length bytes + 1 count byte = 33 bytes.
                int shortlengthFrame = 0;
                for(int i = 0; i < cards.size(); i++)
                {
                    byte byteLengthFrame = ((byte[])cards.elementAt(i))[0];
                    short shortCurrentLength = byteLengthFrame;
                    // Adding 256 turns a negative byte back into 128–255.
                    if(shortCurrentLength < 0)
                        shortCurrentLength = (short)(shortCurrentLength + 256);
                    shortlengthFrame += shortCurrentLength;
                }

                cardsFrame = new byte[shortlengthFrame + cards.size() + 1];
                // The card count is also stored as a single byte.
                cardsFrame[0] = (byte)cards.size();
                int pos = 1;
                for(int i = 0; i < cards.size(); i++)
                {
                    cardsFrame[pos] = ((byte[])cards.elementAt(i))[0];
                    pos++;
                    int length = cardsFrame[pos - 1];
                    if(length < 0)
                        length += 256;
                    for(int nb = 0; nb < length; nb++)
                        cardsFrame[pos + nb] = ((byte[])cards.elementAt(i))[nb + 1];

                    pos += length;
                }

            }
            // With no cards, the frame is the single byte -1 (0xFF) rather than a zero count.
            if(cardsFrame == null)
            {
                cardsFrame = new byte[1];
                cardsFrame[0] = -1;
            }
            return cardsFrame;
        }
        // The current format writes the card count and each length through
        // NorlenorNetwork.intToBytes rather than single bytes.
        int count = 0;
        // bos collects each card as its encoded length, its card bytes and its name bytes. The
        // count is prepended once it is known.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int bits = cardMask;
        int bit = 0;
        UserAccount account = dataSource.getAccount();
        do
        {
            if(bits == 0)
                break;
            if((bits & 1) == 1)
            {
                for(int index = 0; index < account.getProfileCount(); index++)
                {
                    // Same first-match rule as the other branch: profiles that don't match or have
                    // no card are skipped, and the loop breaks after the first card is written.
                    if(!matchCard(index, bit))
                        continue;
                    String cardText = account.getProfileCard(index);
                    if(cardText == null)
                        continue;
                    byte cardBytes[] = null;
                    try
                    {
                        cardBytes = cardText.getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                    }
                    String nameText = ";" + account.getProfileName(index);
                    byte nameBytes[] = null;
                    try
                    {
                        nameBytes = nameText.getBytes("UTF-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                    }
                    int cardLength = cardBytes.length + nameBytes.length;
                    try
                    {
                        bos.write(NorlenorNetwork.intToBytes(cardLength));
                        bos.write(cardBytes);
                        bos.write(nameBytes);
                    }
                    catch(IOException e)
                    {
                    }
                    count++;
                    break;
                }

            }
            bits>>>= 1;
            // bit advances on unset bits too, so it always equals the bit position being tested.
            bit++;
        } while(true);
        // Frame layout: the encoded count, then the cards in mask bit order. With no cards it is
        // just the encoded zero.
        byte buffHeader[] = NorlenorNetwork.intToBytes(count);
        byte buffBody[] = bos.toByteArray();
        byte cards[] = new byte[buffHeader.length + buffBody.length];
        System.arraycopy(buffHeader, 0, cards, 0, buffHeader.length);
        System.arraycopy(buffBody, 0, cards, buffHeader.length, buffBody.length);
        return cards;
    }

    /**
     * Decodes the three peer buffers and keeps them in the peer fields for later buildCards calls.
     * Returns true as soon as any local profile matches any of the first limit peer entries. The
     * fields are replaced even when the result is false.
     */
    public final boolean matchProfiles(int count, byte behaviourBytes[], byte searchBytes[], byte typeBytes[])
    {
        Vector behaviours = parseProfiles(behaviourBytes);
        Vector searches = parseProfiles(searchBytes);
        Vector types = parseProfiles(typeBytes);
        UserAccount account = dataSource.getAccount();
        boolean matches = false;
        this.peerBehaviours = behaviours;
        this.peerSearches = searches;
        this.peerTypes = types;
        if(account.getBehaviourBytes() != null && behaviours != null && searches != null && types != null)
        {
            // limit caps the scan at count and at the shortest vector. Example: count 5 with
            // vectors of 3, 4 and 4 entries scans indices 0–2.
            int limit = Math.min(count, Math.min(behaviours.size(), Math.min(searches.size(), types.size())));
            for(int i = 0; i < account.getProfileCount(); i++)
            {
                // The empty-bodied loop stores each matchCard result in matches and stops at the
                // first true; the outer break then ends the search.
                for(int j = 0; j < limit && !(matches = matchCard(i, j)); j++);
                if(matches)
                    break;
            }

            return matches;
        } else
        {
            return false;
        }
    }

    // Splits a buffer of entries, each prefixed by a two-byte big-endian length, into UTF-8 strings.
    private static Vector parseProfiles(byte userProfiles[])
    {
        // Null or empty input yields null, which makes matchProfiles return false.
        if(userProfiles == null || userProfiles.length == 0)
            return null;
        Vector profiles = new Vector();
        int beginIndex = 0;
        int size;
        for(; beginIndex < userProfiles.length; beginIndex += size)
        {
            // A single trailing byte cannot hold a length and is ignored. An entry longer than the
            // bytes left also stops parsing, and the entries read so far are kept.
            if(userProfiles.length - beginIndex < 2)
                break;
            int high = userProfiles[beginIndex++] & 0xff;
            int low = userProfiles[beginIndex++] & 0xff;
            // Example: bytes 0x01 0x02 give size 258. The & 0xff keeps bytes above 127 from
            // turning negative.
            size = (high << 8) + low;
            if(size > userProfiles.length - beginIndex)
                break;
            byte entryBytes[] = new byte[size];
            System.arraycopy(userProfiles, beginIndex, entryBytes, 0, size);
            String entry = null;
            try
            {
                entry = new String(entryBytes, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
            }
            profiles.addElement(entry);
        }

        return profiles;
    }
}
