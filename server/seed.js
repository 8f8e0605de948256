// Loads seed.json into the local Parse server with the master key: the officers, an embarkasi, a
// kloter, the pilgrims (objectIdUser pointing at their officer) and their location logs, oldest
// first so that the last of each list is the newest.
const config = require('./config.json');
const seed = require('./seed.json');

async function create(className, body) {
  const path = className === '_User' ? 'users' : 'classes/' + className;
  const response = await fetch(`${config.serverURL}/${path}`, {
    method: 'POST',
    headers: {
      'X-Parse-Application-Id': config.appId,
      'X-Parse-Master-Key': config.masterKey,
      'Content-Type': 'application/json',
    },
    body: JSON.stringify(body),
  });
  const result = await response.json();
  if (!response.ok) throw new Error(`${className}: ${JSON.stringify(result)}`);
  return result.objectId;
}

const pointer = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

(async () => {
  const users = {};
  for (const user of seed.users) users[user.username] = await create('_User', user);
  const embarkasi = await create('Embarkasi', seed.embarkasi);
  const kloter = await create('Kloter', { ...seed.kloter, objectIdEmbarkasi: pointer('Embarkasi', embarkasi) });
  for (const { officer, logs, ...fields } of seed.jamaah) {
    const jamaah = await create('Jamaah', {
      ...fields,
      objectIdUser: pointer('_User', users[officer]),
      objectIdKloter: pointer('Kloter', kloter),
    });
    for (const [latitude, longitude] of logs) {
      await create('LogJamaah', {
        objectIdJamaah: pointer('Jamaah', jamaah),
        posisiTerakhir: { __type: 'GeoPoint', latitude, longitude },
      });
      await sleep(10);
    }
  }
  console.log('Seeded', seed.jamaah.length, 'pilgrims');
})().catch((error) => {
  console.error(error);
  process.exit(1);
});
