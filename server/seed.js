// Seeds the local Parse Server over its REST API with the master key: deletes every row of
// ChosenAudioClass and StockTracks, then creates one ChosenAudioClass row naming "StockTracks"
// and three StockTracks rows whose sort_value order (1,2,3) differs from insertion order.
// Run by start.sh; settings come from the same environment variables, with the same defaults.
'use strict';

const SERVER_URL = process.env.SERVER_URL || 'http://127.0.0.1:1337/parse';
const MEDIA_URL = process.env.MEDIA_URL || 'http://127.0.0.1:8089';
const HEADERS = {
  'X-Parse-Application-Id': process.env.APP_ID || 'v360-app',
  'X-Parse-Master-Key': process.env.MASTER_KEY || 'v360-master-key',
  'Content-Type': 'application/json',
};

const TRACKS_CLASS = 'StockTracks';

// Inserted in this order; the client orders by "sort_value,updatedAt", so it sees 2, 3, 1.
// images holds objects {url, width, height}: RemoteTrack/ParseStockAudio read each entry with
// optJSONObject and getInt("width")/getInt("height")/getString("url").
const TRACKS = [
  { n: 1, title: 'Sine A4 (440 Hz)', artists: ['Local Tone Generator'], countries: ['US'], sort_value: 3 },
  { n: 2, title: 'Sine E5 (660 Hz)', artists: ['Local Tone Generator', 'Seed Script'], countries: ['US', 'GB'], sort_value: 1 },
  { n: 3, title: 'Sine A5 (880 Hz)', artists: ['Seed Script'], countries: ['US'], sort_value: 2 },
].map(({ n, ...t }) => ({
  ...t,
  preview_url: `${MEDIA_URL}/track${n}.mp3`,
  images: [{ url: `${MEDIA_URL}/track${n}.png`, width: 64, height: 64 }],
  stock_analysis: { frequency_hz: [440, 660, 880][n - 1], duration_s: 3 },
}));

async function api(method, path, body) {
  const res = await fetch(SERVER_URL + path, {
    method,
    headers: HEADERS,
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function clear(className) {
  const { results } = await api('GET', `/classes/${className}?limit=1000&keys=objectId`);
  for (const { objectId } of results) await api('DELETE', `/classes/${className}/${objectId}`);
  return results.length;
}

async function main() {
  for (const c of ['ChosenAudioClass', TRACKS_CLASS]) {
    const n = await clear(c);
    if (n) console.log(`[seed] deleted ${n} row(s) of ${c}`);
  }
  await api('POST', '/classes/ChosenAudioClass', { name: TRACKS_CLASS });
  for (const t of TRACKS) {
    const { objectId } = await api('POST', `/classes/${TRACKS_CLASS}`, t);
    console.log(`[seed] ${TRACKS_CLASS} ${objectId} sort_value=${t.sort_value} ${t.title}`);
  }
}

main().catch((e) => {
  console.error('[seed] failed:', e.message);
  process.exit(1);
});
